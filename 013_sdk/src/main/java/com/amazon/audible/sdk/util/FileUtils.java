package com.amazon.audible.sdk.util;

import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtils {
    private static final Log LOG = Log.getLogger(FileUtils.class.getSimpleName());

    private static final String FILE_DOES_NOT_EXIST = "FileDoesNotExist";
    private static final String FILE_ALREADY_EXISTS = "FileAlreadyExistsOverriding";
    private static final LogMessage IO_ERROR_MOVING_MESSAGE = new LogMessage("IOErrorWhileMovingFile", new String[]{"error"});
    private static final LogMessage IO_ERROR_COPYING_MESSAGE = new LogMessage("IOErrorWhileCopyingFile", new String[]{"error"});
    private static final LogMessage IO_ERROR_DELETING_MESSAGE = new LogMessage("IOErrorWhileDeletingFile", new String[]{"error"});

    /**
     * All file system access goes through this interface, so a different implementation can be
     * supplied through the constructor.
     */
    private final FilesIoApi filesIoApi;

    /**
     * FilesIoApi: file system operations used by FileUtils
     */
    interface FilesIoApi {
        boolean exists(Path file);

        Path copy(Path source, Path target) throws IOException;

        Path move(Path source, Path target) throws IOException;

        void delete(Path target) throws IOException;
    }

    static class DefaultFilesIoApi implements FilesIoApi {

        @Override
        public boolean exists(Path file) {
            return Files.exists(file);
        }

        @Override
        public Path copy(Path source, Path target) throws IOException {
            // No copy options are given, so an existing target makes Files.copy throw
            // FileAlreadyExistsException.
            return Files.copy(source, target);
        }

        @Override
        public Path move(Path source, Path target) throws IOException {
            return Files.move(source, target);
        }

        @Override
        public void delete(Path target) throws IOException {
            Files.delete(target);
        }
    }

    /**
     * The shared instance is created on the first getInstance call. Class initialization makes
     * that creation thread-safe.
     */
    private static final class InstanceHolder {
        private static final FileUtils INSTANCE = new FileUtils();
    }

    public FileUtils() {
        this(new DefaultFilesIoApi());
    }

    public FileUtils(FilesIoApi filesIoApi) {
        this.filesIoApi = filesIoApi;
    }

    public static FileUtils getInstance() {

        return InstanceHolder.INSTANCE;
    }

    /**
     * Copies source file to target file w/o overwrite
     * If the target file exists, it throws FileAlreadyExistsException
     *
     * @param source
     * @param target
     * @throws IOException
     */
    public void copyFile(Path source, Path target) throws IOException {
        copyFile(source, target, false);
    }

    /**
     * Copies source file to target file Overwrite may or may not be specified
     * By default, the source file is copied to target only if the target file
     * does not exist. In other words, if the target file exists, by default it throws FileAlreadyExistsException
     * If you specify overwrite to be TRUE, this will overwrite
     *
     * @param source
     * @param target
     * @param overWriteTarget
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void copyFile(Path source, Path target, boolean overWriteTarget) throws IOException {

        // is source valid
        if (filesIoApi.exists(source) == false) {
            LOG.error(FILE_DOES_NOT_EXIST);
            throw new FileNotFoundException(FILE_DOES_NOT_EXIST);
        }

        // if user is asking for overwrite and if target exist then delete it
        if (overWriteTarget == true) {
            if (filesIoApi.exists(target)) {
                LOG.warning(FILE_ALREADY_EXISTS);

                deleteFile(target);
            }
        }

        try {
            filesIoApi.copy(source, target);
        } catch (IOException e) {
            LOG.error(IO_ERROR_COPYING_MESSAGE, new String[]{e.getMessage()}, null, e);
            throw e;
        }


    }

    /**
     * Move file from Source to Target w/o Overwrite
     * <p>
     * If the target file exists, it throws FileAlreadyExistsException
     *
     * @param source
     * @param target
     * @throws IOException
     */
    public void moveFile(Path source, Path target) throws IOException {
        moveFile(source, target, false);
    }

    public void moveFile(Path source, Path target, boolean overWriteTarget) throws IOException {

        // is source valid
        if (filesIoApi.exists(source) == false) {
            LOG.error(FILE_DOES_NOT_EXIST);
            throw new FileNotFoundException(FILE_DOES_NOT_EXIST);
        }

        // The target is deleted before the move, and Files.move without options would otherwise
        // reject an existing target.
        if (overWriteTarget == true) {
            if (filesIoApi.exists(target)) {
                LOG.info(FILE_ALREADY_EXISTS);
                // user wants to overwrite - so delete the existing file
                deleteFile(target);
            }
        }

        try {
            filesIoApi.move(source, target);
        } catch (IOException e) {
            LOG.error(IO_ERROR_MOVING_MESSAGE, new String[]{e.getMessage()}, null, e);
            throw e;
        }
    }

    /**
     * A missing target is only logged as a warning and the method returns normally. Only a failed
     * delete of an existing file throws.
     */
    public void deleteFile(Path target) throws IOException {

        if (filesIoApi.exists(target) == false) {
            LOG.warning(FILE_DOES_NOT_EXIST);
            return;
        }
        try {
            filesIoApi.delete(target);

        } catch (IOException e) {
            LOG.error(IO_ERROR_DELETING_MESSAGE, new String[]{e.getMessage()}, null, e);
            throw e;
        }

    }

    public boolean fileExists(Path file) {
        return filesIoApi.exists(file);
    }
}

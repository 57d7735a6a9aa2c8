/*
 * Stands in for the device's native library libaudioMetadataReaderE.so, Audible's reader of audiobook files.
 * It implements the native methods that the project declares in AudibleMetadataHelper and
 * AudibleProgressiveDownloadFile by calling, through JNI, the plain Java reader of the stand-in audiobook
 * files (com.amazon.kindle.restricted.runtime.AudiobookFileReader). The Maven build compiles it with gcc.
 */
#include <jni.h>

#define READER "com/amazon/kindle/restricted/runtime/AudiobookFileReader"
#define METADATA "com/amazon/audible/sdk/audiblefile/AudibleFileMetadata"
#define META_EXCEPTION "com/amazon/audible/sdk/audiblefile/AudibleMetaException"

/* the constructor of AudibleFileMetadata: 13 texts, the chapter offsets, freq, duration, the cover art and its
 * size, codec version, format type, sample rate, bit rate, the sync images' count, ids, offsets and sizes, and
 * the position that the file's audio reaches */
#define METADATA_INIT "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;" \
    "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;" \
    "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[III[BIIIIII[I[I[II)V"

static const char *TEXTS[] = { "asin", "title", "author", "narrator", "provider", "published", "description",
                               "publisher", "genre", "language", "series", "edition", "sku" };

static jclass reader_class(JNIEnv *env)
{
    return (*env)->FindClass(env, READER);
}

/* each call on the reader first checks for an exception left by the call before */
static jstring text(JNIEnv *env, jobject reader, const char *key)
{
    jmethodID method;
    jstring name;
    jstring value;

    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, reader), "text",
                                 "(Ljava/lang/String;)Ljava/lang/String;");
    name = (*env)->NewStringUTF(env, key);
    value = (*env)->CallObjectMethod(env, reader, method, name);
    (*env)->DeleteLocalRef(env, name);
    return value;
}

static jint number(JNIEnv *env, jobject reader, const char *key)
{
    jmethodID method;
    jstring name;
    jint value;

    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, reader), "number", "(Ljava/lang/String;)I");
    name = (*env)->NewStringUTF(env, key);
    value = (*env)->CallIntMethod(env, reader, method, name);
    (*env)->DeleteLocalRef(env, name);
    return value;
}

static jint int_call(JNIEnv *env, jobject reader, const char *name)
{
    jmethodID method;

    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, reader), name, "()I");
    return (*env)->CallIntMethod(env, reader, method);
}

/* turns the reader's pending exception into the AudibleMetaException that callers of the library catch */
static void throw_meta_exception(JNIEnv *env)
{
    jthrowable cause = (*env)->ExceptionOccurred(env);
    jmethodID get_message;
    jstring message;
    const char *chars;

    (*env)->ExceptionClear(env);
    get_message = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cause), "getMessage",
                                      "()Ljava/lang/String;");
    message = (*env)->CallObjectMethod(env, cause, get_message);
    if ((*env)->ExceptionCheck(env) || message == NULL) {
        (*env)->ExceptionClear(env);
        (*env)->ThrowNew(env, (*env)->FindClass(env, META_EXCEPTION), "unreadable audiobook file");
        return;
    }
    chars = (*env)->GetStringUTFChars(env, message, NULL);
    (*env)->ThrowNew(env, (*env)->FindClass(env, META_EXCEPTION), chars);
    (*env)->ReleaseStringUTFChars(env, message, chars);
}

JNIEXPORT jobject JNICALL
Java_com_amazon_audible_sdk_audiblefile_AudibleMetadataHelper_getAudibleFileMetadata(JNIEnv *env, jclass helper,
                                                                                    jstring fileName)
{
    jclass reader_cls;
    jclass metadata_cls;
    jobject reader;
    jvalue args[27];
    int i;

    (*env)->EnsureLocalCapacity(env, 64);
    reader_cls = reader_class(env);
    if (reader_cls == NULL) {
        return NULL;
    }
    reader = (*env)->CallStaticObjectMethod(env, reader_cls,
            (*env)->GetStaticMethodID(env, reader_cls, "read", "(Ljava/lang/String;)L" READER ";"), fileName);
    if ((*env)->ExceptionCheck(env)) {
        throw_meta_exception(env);
        return NULL;
    }

    for (i = 0; i < 13; i++) {
        args[i].l = text(env, reader, TEXTS[i]);
    }
    args[13].l = (*env)->ExceptionCheck(env) ? NULL : (*env)->CallObjectMethod(env, reader,
            (*env)->GetMethodID(env, reader_cls, "chapters", "()[I"));
    args[14].i = number(env, reader, "samplerate");   /* freq, which the constructor leaves unused */
    args[15].i = number(env, reader, "duration");
    args[16].l = NULL;      /* cover art: the stand-in files carry none */
    args[17].i = 0;
    args[18].i = number(env, reader, "codec");
    args[19].i = number(env, reader, "format");
    args[20].i = number(env, reader, "samplerate");
    args[21].i = number(env, reader, "bitrate");
    args[22].i = 0;         /* sync images: none */
    args[23].l = NULL;
    args[24].l = NULL;
    args[25].l = NULL;
    args[26].i = int_call(env, reader, "reached");
    if ((*env)->ExceptionCheck(env)) {
        throw_meta_exception(env);
        return NULL;
    }

    metadata_cls = (*env)->FindClass(env, METADATA);
    if (metadata_cls == NULL) {
        return NULL;
    }
    return (*env)->NewObjectA(env, metadata_cls, (*env)->GetMethodID(env, metadata_cls, "<init>", METADATA_INIT),
                              args);
}

/* the reader of an open file, or NULL with an exception pending */
static jobject opened(JNIEnv *env, jint handle)
{
    jclass reader_cls = reader_class(env);
    if (reader_cls == NULL) {
        return NULL;
    }
    return (*env)->CallStaticObjectMethod(env, reader_cls,
            (*env)->GetStaticMethodID(env, reader_cls, "opened", "(I)L" READER ";"), handle);
}

JNIEXPORT jint JNICALL
Java_com_amazon_audible_sdk_audiblefile_AudibleProgressiveDownloadFile_openFileNative(JNIEnv *env, jclass cls,
                                                                                     jstring fileName)
{
    jclass reader_cls = reader_class(env);
    if (reader_cls == NULL) {
        return 0;
    }
    return (*env)->CallStaticIntMethod(env, reader_cls,
            (*env)->GetStaticMethodID(env, reader_cls, "open", "(Ljava/lang/String;)I"), fileName);
}

JNIEXPORT void JNICALL
Java_com_amazon_audible_sdk_audiblefile_AudibleProgressiveDownloadFile_closeFileNative(JNIEnv *env, jclass cls,
                                                                                      jint handle)
{
    jclass reader_cls = reader_class(env);
    if (reader_cls != NULL) {
        (*env)->CallStaticVoidMethod(env, reader_cls,
                (*env)->GetStaticMethodID(env, reader_cls, "close", "(I)V"), handle);
    }
}

/* the stand-in reads what the file holds now, so it has nothing to wait for: the timeout goes unused */
JNIEXPORT jlong JNICALL
Java_com_amazon_audible_sdk_audiblefile_AudibleProgressiveDownloadFile_getFileBufferedTimeNative(JNIEnv *env,
        jclass cls, jint handle, jlong timeout)
{
    jobject reader = opened(env, handle);
    return reader == NULL ? 0 : int_call(env, reader, "buffered");
}

JNIEXPORT jlong JNICALL
Java_com_amazon_audible_sdk_audiblefile_AudibleProgressiveDownloadFile_getFileDurationNative(JNIEnv *env,
        jclass cls, jint handle)
{
    jobject reader = opened(env, handle);
    return reader == NULL ? 0 : number(env, reader, "duration");
}

JNIEXPORT jstring JNICALL
Java_com_amazon_audible_sdk_audiblefile_AudibleProgressiveDownloadFile_getFileVersionNative(JNIEnv *env,
        jclass cls, jint handle)
{
    jobject reader = opened(env, handle);
    return reader == NULL ? NULL : text(env, reader, "version");
}

JNIEXPORT jstring JNICALL
Java_com_amazon_audible_sdk_audiblefile_AudibleProgressiveDownloadFile_getFileAcrNative(JNIEnv *env,
        jclass cls, jint handle)
{
    jobject reader = opened(env, handle);
    return reader == NULL ? NULL : text(env, reader, "acr");
}

package com.amazon.audible.sdk.audiblefile;

import com.amazon.audible.sdk.translations.BusinessTranslations;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fully populated audiobook metadata, exposed to consumers.
 */
public class AudibleFileMetadata {

    /**
     * Publication date stays mutable only because parsePublicationDate fills it in from the
     * constructor. It is null when the text is missing or is not a year.
     */
    private static final Log LOG = Log.getLogger(AudibleFileMetadata.class.getName());

    // there are several book formats
    public static final int FORMAT_UNKNOWN = 0;
    public static final int FORMAT_TYPE_1 = 1;
    public static final int FORMAT_TYPE_2 = 2;
    public static final int FORMAT_TYPE_3 = 3;
    public static final int FORMAT_TYPE_4 = 4;
    public static final int FORMAT_TYPE_5 = 5;
    public static final int FORMAT_TYPE_6 = 6;
    public static final int FORMAT_TYPE_7 = 7;

    private final String asin;

    private final String title;
    private final String author;
    private final String narrator;
    private final String provider;
    private Date publicationDate;
    private final String description;
    private final String publisher;
    private final String genre;
    private final String language;
    private final String series;

    private final int duration;
    private final int coverArtSize;
    private final int codecVersion;
    private final int formatType;
    private final int sampleRate;
    private final int bitRate;

    private final byte[] coverArtBytes;
    /**
     * Chapters and sync images are set once during construction. The getters hand out copies of
     * the arrays, but the elements inside are shared.
     */
    private Chapter[] chapters;

    private final String editionId;
    private final String sku;

    private SyncImageInfo[] syncImages;

    /**
     * Position is the only state that changes after construction, and it is read and written only
     * while holding lock.
     */
    private int position;

    // object to control position and completeness access
    private final Object lock = new Object();

    public static final String SUPPORTED_VERSION = "1";

    // constants for supported audio formats
    public static final int CHANNELS_MONO = 1;
    public static final int CHANNELS_STEREO = 2;
    public static final int SAMPLE_RATE_22050 = 22050;
    public static final int SAMPLE_RATE_44100 = 44100;
    public static final int BIT_RATE_64000 = 64000;
    public static final int BIT_RATE_128000 = 128000;
    public static final String FORMAT_AAX_22_32 = "AAX_22_32";
    public static final String FORMAT_AAX_22 = "AAX_22";
    public static final String FORMAT_AAX_44_64 = "AAX_44_64";
    public static final String FORMAT_AAX_44 = "AAX_44";
    public static final String FORMAT_AA = "AA";

    /* Package-private constructor */
    AudibleFileMetadata(
            final String asin,
            final String title,
            final String author,
            final String narrator,
            final String provider,
            final String publicationDate,
            final String description,
            final String publisher,
            final String genre,
            final String language,
            final String series,
            final String editionId,
            final String sku,
            final int[] chapters,
            final int freq,
            final int duration,
            final byte[] coverArtBytes,
            final int coverArtSize,
            final int codecVersion,
            final int formatType,
            final int sampleRate,
            final int bitRate,
            final int syncImageCount,
            final int[] syncImageIds,
            final int[] syncImageOffsets,
            final int[] syncImageSizes,
            final int position)
    {
        this.asin = asin;
        this.title = title;
        this.author = author;
        this.narrator = narrator;
        this.provider = provider;
        this.description = description;
        this.publisher = publisher;
        this.genre = genre;
        this.language = language;
        this.series = series;
        this.formatType = formatType;
        this.sampleRate = sampleRate;
        // Rounding of bit rate in thousands
        this.bitRate = (bitRate / 1000) * 1000;
        this.duration = duration;
        this.coverArtBytes = coverArtBytes;
        this.coverArtSize = coverArtSize;
        this.codecVersion = codecVersion;
        this.editionId = editionId;
        this.sku = sku;
        this.position = position;
        // Must run after duration is assigned, because the last chapter, or the single fallback
        // chapter, is sized from it.
        buildChapters(chapters);
        parsePublicationDate(publicationDate);
        buildSyncImages(syncImageCount, syncImageIds, syncImageOffsets, syncImageSizes);
    }

    private void buildSyncImages(final int syncImageCount,
                                 final int[] syncImageIds,
                                 final int[] syncImageOffsets,
                                 final int[] syncImageSizes)
    {
        // All or nothing: a non-positive count, or any array that is missing or of another length,
        // leaves no sync images rather than a partial list.
        if ((syncImageCount <= 0) ||
            (syncImageIds == null) || (syncImageIds.length != syncImageCount) ||
            (syncImageOffsets == null) || (syncImageOffsets.length != syncImageCount) ||
            (syncImageSizes == null) || (syncImageSizes.length != syncImageCount))
        {
            this.syncImages = null;
            return;
        }

        final List<SyncImageInfo> list = new ArrayList<SyncImageInfo>();
        for (int i = 0; i < syncImageCount; i++) {
            final SyncImageInfo image = new SyncImageInfo(syncImageIds[i], syncImageOffsets[i], syncImageSizes[i]);
            list.add(image);
        }

        this.syncImages = new SyncImageInfo[list.size()];
        list.toArray(syncImages);
    }

    /**
     * Chapter lengths come from consecutive offsets, and the last chapter runs to the end of the
     * book. Offsets 0, 600, 1500 with duration 2000 give lengths 600, 900, 500. The offsets array
     * must not be null.
     */
    private void buildChapters(final int[] offsets) {
        final List<Chapter> chaps = new ArrayList<Chapter>();

        final int count = offsets.length;
        if (count <= 0) {
            /*
             * This AAX file does not appear to contain any chapter offsets.
             * Just construct a single Chapter for the entire file spanning start to end.
             */
            chaps.add(new Chapter(null, 0, duration));
        }
        else {
            for (int i = 0; i < count; i++) {
                final int dur = (i < count - 1) ? offsets[i + 1] - offsets[i] : duration - offsets[i];
                final Chapter chapter = new Chapter(null, offsets[i], dur);
                chaps.add(chapter);
            }
        }

        this.chapters = new Chapter[chaps.size()];
        chaps.toArray(chapters);
    }

    /**
     * Only a bare year is accepted: "2015" becomes 1 January 2015 at midnight in the default time
     * zone. Null, empty or non-numeric text leaves the date null.
     */
    private void parsePublicationDate(final String date) {
        if (StringUtils.isNullOrEmpty(date)) {
            publicationDate = null;
        }
        else {
            try {
                final int year = Integer.valueOf(date);
                final Calendar c = Calendar.getInstance();
                // Clearing first drops the current time of day, so only the year, month and day
                // set below remain.
                c.clear();
                c.set(year, 0, 1);
                publicationDate = c.getTime();
            }
            catch (final Exception e) {
                LOG.error("parsePublicationDate: date - " + date);
                publicationDate = null;
            }
        }
    }

    public String getAsin() {
        return asin;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getNarrator() {
        return narrator;
    }

    public String getProvider() {
        return provider;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }

    public String getDescription() {
        return description;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getGenre() {
        return genre;
    }

    public String getLanguage() {
        return language;
    }

    public String getSeries() {
        return series;
    }

    public Chapter[] getChapters() {
        // The copy stops callers from replacing entries, but the Chapter objects themselves are
        // shared.
        return (chapters == null) ? null : chapters.clone();
    }

    public int getChapterCount() {
        return chapters.length;
    }

    public Chapter getChapter(final int index) throws IndexOutOfBoundsException {
        if ((index < 0) || (chapters == null) || (index >= chapters.length)) {
            throw new IndexOutOfBoundsException();
        }

        return chapters[index];
    }

    // Return the position (offset) within the current chapter
    public int getPositionInChapter(final int pos) {
        if ((chapters == null) || (chapters.length == 0)) {
            return 0;
        }

        for (int index = chapters.length - 1; index >= 0; index--) {
            if (pos >= chapters[index].getOffset()) {
                return pos - chapters[index].getOffset();
            }
        }
        return 0;
    }

    // Return the current chapter index
    public int getChapterIndex(final int pos) {
        if ((chapters == null) || (chapters.length == 0)) {
            return 0;
        }

        // Scanning from the end finds the last chapter starting at or before pos, so pos 700 over
        // offsets 0, 600, 1500 gives 1. Positions before the first offset map to 0.
        for (int index = chapters.length - 1; index >= 0; index--) {
            if (pos >= chapters[index].getOffset()) {
                return index;
            }
        }
        return 0;
    }

    public int getFormatType() {
        return formatType;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getDuration() {
        return duration;
    }

    public Image getCoverArt() {
        try {
            // Embedded art is preferred, but only when bytes are present and the recorded size is
            // positive.
            if ((coverArtBytes != null) && (coverArtBytes.length > 0) && (coverArtSize > 0)) {
                // 1. create image from image buffer
                return Toolkit.getDefaultToolkit().createImage(coverArtBytes, 0, coverArtBytes.length);
            }
        }
        catch (Exception e) {
            LOG.error("Failed to create cover art image from image buffer");
        }

        try {
            // 2. get image from CDS by ASIN
            int downloadSize = 500;
            final URL consolidatedUrl = new URL(BusinessTranslations.getInstance().getCdsBaseUrl()
                    + "/download/image?asin=" + this.asin + "&image_size=" + downloadSize);
            // Toolkit.createImage returns without fetching, and loading happens later. Only URL
            // construction errors reach the catch below.
            Image image = Toolkit.getDefaultToolkit().createImage(consolidatedUrl);
            return image;
        }
        catch (Exception e) {
            LOG.error("Failed to create cover art image from url");
        }

        return null;
    }

    public int getCodecVersion() {
        return codecVersion;
    }

    public String getSku() {
        return this.sku;
    }

    public String getEditionId() {
        return editionId;
    }

    public String getFormatName() {
        // For type 2: 64000 bps at 22050 Hz is AAX_22, 64000 at any other rate is AAX_44_64, and
        // any other bit rate is AAX_44. Every other format type reports AAX_22_32. This relies on
        // bitRate already being rounded to thousands.
        if (formatType == 2) {
            if (bitRate == BIT_RATE_64000) {
                if (sampleRate == SAMPLE_RATE_22050) {
                    return FORMAT_AAX_22;
                } else {
                    return FORMAT_AAX_44_64;
                }
            } else {
                return FORMAT_AAX_44;
            }
        } else {
            return FORMAT_AAX_22_32;
        }
    }

    /**
     * Returns the number of sync images contained in this AAX file. This value
     * determines how many SyncImageInfo objects may be obtained by calling
     * getSyncImage(int) or getSyncImages.
     *
     * @return the number of sync images, 0 if there are none
     */
    public int getSyncImageCount() {
        return ((syncImages == null) ? 0 : syncImages.length);
    }

    /**
     * Returns a SyncImageInfo object describing the sync image at the specified
     * index.
     *
     * @param index
     *            Specifies the sync image index (0-relative).
     *
     * @return The SyncImageInfo object describing the indicated sync image
     *         index.
     *
     * @throws IndexOutOfBoundsException
     *             If the specified index is greater than or equal to the count
     *             of available sync images, or if the specified index is less
     *             than zero.
     */
    public SyncImageInfo getSyncImage(final int index) throws IndexOutOfBoundsException {
        if ((syncImages == null) || (index < 0) || (index >= syncImages.length)) {
            throw new IndexOutOfBoundsException();
        }

        return syncImages[index];
    }

    /**
     * Returns a copy of the array of SyncImageInfo objects, representing the
     * sync image metadata available in this AAX file. The number of sync images
     * is specified by calling getSyncImageCount().
     *
     * @return the sync images, or null if there are none
     */
    public SyncImageInfo[] getSyncImages() {
        return ((syncImages == null) ? null : syncImages.clone());
    }

    /**
     * @return the playback position of book when the metadata are read
     */
    public int getPosition() {
        // The lock makes a position set from another thread visible here and in isComplete.
        synchronized (lock) {
            return position;
        }
    }

    /**
     * @param position
     *            the playback position of the book
     */
    public void setPosition(final int position) {
        synchronized (lock) {
            this.position = position;
        }
    }

    /**
     * @return true if the book is read till the end
     */
    public boolean isComplete() {
        synchronized (lock) {
            // Only an exact match counts, so a position one unit short of duration is not
            // complete.
            return (position == duration);
        }
    }

}

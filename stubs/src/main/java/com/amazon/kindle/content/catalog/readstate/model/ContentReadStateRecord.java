// Stands in for the device framework's class com.amazon.kindle.content.catalog.readstate.model.ContentReadStateRecord.
package com.amazon.kindle.content.catalog.readstate.model;

import com.amazon.ebook.util.content.catalog.ReadState;

import org.json.simple.JSONObject;

/**
 * The read state of one book, as the read-state service stores it.
 */
public final class ContentReadStateRecord {

    /**
     * What set the read state on the device.
     */
    public enum ReadStateInternalSource {
        /** The end of the book was reached. */
        END_OF_BOOK
    }

    private final String cdeKey;
    private final String cdeType;
    private final ReadState readState;
    private final boolean syncable;
    private final ReadStateInternalSource internalSource;

    private ContentReadStateRecord(ContentReadStateRecordBuilder builder) {
        cdeKey = builder.cdeKey;
        cdeType = builder.cdeType;
        readState = builder.readState;
        syncable = builder.syncable;
        internalSource = builder.internalSource;
    }

    public String getCdeKey() {
        return cdeKey;
    }

    public ReadState getReadState() {
        return readState;
    }

    @SuppressWarnings("unchecked")
    public String toJSONString() {
        JSONObject json = new JSONObject();
        json.put("cdeKey", cdeKey);
        json.put("cdeType", cdeType);
        json.put("readState", String.valueOf(readState));
        json.put("syncable", syncable);
        json.put("internalSource", String.valueOf(internalSource));
        return json.toJSONString();
    }

    /**
     * Builds a record; the book's key, type and read state are needed.
     */
    public static final class ContentReadStateRecordBuilder {
        private final String cdeKey;
        private final String cdeType;
        private final ReadState readState;
        private boolean syncable;
        private ReadStateInternalSource internalSource;

        public ContentReadStateRecordBuilder(String cdeKey, String cdeType, ReadState readState) {
            this.cdeKey = cdeKey;
            this.cdeType = cdeType;
            this.readState = readState;
        }

        /**
         * @param syncable whether the read state goes to the user's other devices
         */
        public ContentReadStateRecordBuilder setSyncable(boolean syncable) {
            this.syncable = syncable;
            return this;
        }

        public ContentReadStateRecordBuilder setInternalSource(ReadStateInternalSource internalSource) {
            this.internalSource = internalSource;
            return this;
        }

        /**
         * @throws ContentReadStateException (error code 1) if the key, the type or the read state is missing
         */
        public ContentReadStateRecord build() throws ContentReadStateException {
            if (cdeKey == null || cdeKey.isEmpty() || cdeType == null || cdeType.isEmpty() || readState == null) {
                throw new ContentReadStateException(1, "key, type and read state are needed");
            }
            return new ContentReadStateRecord(this);
        }
    }
}

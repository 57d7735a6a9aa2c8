// Stands in for the reader's SDK entry point com.amazon.kindle.krx.IKindleReaderSDK.
package com.amazon.kindle.krx;

import com.amazon.kindle.krx.content.IContentManager;
import com.amazon.kindle.krx.reader.IReaderManager;
import com.amazon.kindle.krx.sync.ISyncManager;
import com.amazon.kindle.krx.ui.IReaderUIManager;

/**
 * What the reader offers its plug-ins: its books and pages, its screen items, its content updates and its sync.
 * Here a plain class, registered in the framework as the reader does.
 */
public class IKindleReaderSDK {
    private final IReaderManager readerManager = new IReaderManager();
    private final IReaderUIManager readerUIManager = new IReaderUIManager();
    private final IContentManager contentManager = new IContentManager();
    private final ISyncManager syncManager = new ISyncManager();

    public IReaderManager getReaderManager() {
        return readerManager;
    }

    public IReaderUIManager getReaderUIManager() {
        return readerUIManager;
    }

    public IContentManager getContentManager() {
        return contentManager;
    }

    public ISyncManager getSyncManager() {
        return syncManager;
    }
}

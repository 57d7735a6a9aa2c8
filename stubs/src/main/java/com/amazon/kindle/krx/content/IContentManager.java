// Stands in for the reader SDK's content manager (what IKindleReaderSDK.getContentManager() gives).
package com.amazon.kindle.krx.content;

import com.amazon.kindle.reader.commons.content.ContentDependencyUpdateStatusProvider;
import com.amazon.kindle.reader.commons.content.ContentUpdateAttributes;
import com.amazon.kindle.reader.commons.content.UpdateState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader's content updates: before it replaces a book's file with a new version, it asks the registered
 * providers whether the update may go ahead. Here a plain class.
 */
public class IContentManager {
    private final List<ContentDependencyUpdateStatusProvider> providers = new CopyOnWriteArrayList<>();

    public void registerContentDependencyStatusProvider(ContentDependencyUpdateStatusProvider provider) {
        if (provider != null && !providers.contains(provider)) {
            providers.add(provider);
        }
    }

    public void unregisterContentDependencyStatusProvider(ContentDependencyUpdateStatusProvider provider) {
        providers.remove(provider);
    }

    /**
     * @return the providers registered now
     */
    public List<ContentDependencyUpdateStatusProvider> getProviders() {
        return providers;
    }

    /**
     * Asks the providers about an update, as the reader does before it.
     *
     * @return the first answer that is not {@link UpdateState#READY}, or READY
     */
    public UpdateState getUpdateState(ContentUpdateAttributes attributes) {
        for (ContentDependencyUpdateStatusProvider provider : providers) {
            UpdateState state = provider.getUpdateState(attributes);
            if (state != UpdateState.READY) {
                return state;
            }
        }
        return UpdateState.READY;
    }
}

package com.amazon.audible.sdk.booklet;

import com.amazon.ebook.util.lang.AbstractEnum;

/**
 * Launch Intent that defines which tab of the AudibleBooklet should
 * be active at the launch time
 */
public class LaunchIntent extends AbstractEnum {
    public static final LaunchIntent LAUNCH_DEFAULT = new LaunchIntent("DEFAULT");
    public static final LaunchIntent LAUNCH_BOOKMARKS_AND_NOTES = new LaunchIntent("BOOKMARKS_AND_NOTES");
    public static final LaunchIntent LAUNCH_CHAPTERS = new LaunchIntent("CHAPTERS");

    /**
     * The array is sized from the number of registered constants, so it holds exactly the intents
     * declared above.
     */
    public static LaunchIntent[] getAll() {
        return (LaunchIntent[]) values0(LaunchIntent.class, new LaunchIntent[count(LaunchIntent.class)]);
    }

    public static LaunchIntent parse(final String name) {
        return (LaunchIntent) valueOf0(LaunchIntent.class, name);
    }

    /**
     * Private, so the three constants above are the only instances.
     */
    private LaunchIntent(final String name) {
        super(name);
    }
}

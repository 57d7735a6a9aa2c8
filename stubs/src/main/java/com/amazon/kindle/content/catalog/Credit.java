// Stands in for the device framework's class com.amazon.kindle.content.catalog.Credit.
package com.amazon.kindle.content.catalog;

import com.amazon.ebook.util.text.LString;

/**
 * A person credited on a catalog entry, with the part they had: an author (gYH) or a narrator (gYJ).
 */
public class Credit {
    /**
     * The part a credited person had.
     */
    public enum Kind {
        gYH("author"), gYJ("narrator");

        private final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    private final Kind kind;
    private final LString name;

    public Credit(Kind kind, LString name) {
        this.kind = kind;
        this.name = name;
    }

    public Kind getKind() {
        return kind;
    }

    public LString getName() {
        return name;
    }

    @Override
    public String toString() {
        return kind.label + " " + name;
    }
}

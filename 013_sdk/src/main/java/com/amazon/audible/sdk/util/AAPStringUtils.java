/*
 * Null-tolerant string helpers: emptiness and blankness tests, substitution of a default for blank
 * input, and joining of arrays or iterables with a separator. isNotEmpty, isNotBlank and
 * defaultIfBlank all delegate to isEmpty or isBlank, so changing those two changes the rest.
 */
package com.amazon.audible.sdk.util;

import java.util.Iterator;

public final class AAPStringUtils {


    public static final String EMPTY = "";

    private AAPStringUtils() {
    }


    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }


    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }



    public static boolean isNotBlank(final CharSequence cs) {
        return !isBlank(cs);
    }


    public static boolean isBlank(final CharSequence cs) {
        int strLen;
        // Blank means null, zero length, or only characters that Character.isWhitespace accepts.
        // For example, " \t" is blank but "a " is not.
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns defaultValue, which may itself be null, when str is blank; otherwise returns str
     * unchanged.
     */
    public static <T extends CharSequence> T defaultIfBlank(final T str, final T defaultValue) {
        return isBlank(str) ? defaultValue : str;
    }


    /**
     * A null array gives null and an empty array gives "". A null element adds nothing but still
     * gets its separators, so {"a", null, "b"} joined with "," gives "a,,b".
     */
    public static String join(final Object[] array, final String separator) {
        if (array == null) {
            return null;
        }
        final int noOfItems = array.length;
        if (noOfItems == 0) {
            return EMPTY;
        }

        // A null separator joins the items with nothing between them.
        final String nonNullSeparator = separator == null ? EMPTY : separator;

        // Assume about 16 chars per item
        final StringBuilder buf = new StringBuilder(noOfItems * 16);

        for (int i = 0; i < noOfItems; i++) {
            if (i > 0) {
                buf.append(nonNullSeparator);
            }
            if (array[i] != null) {
                buf.append(array[i]);
            }
        }
        return buf.toString();
    }


    public static String join(Iterable<?> iterable, String separator) {
        if (iterable == null) {
            return null;
        }
        Iterator<?> iterator = iterable.iterator();
        // Guards against an Iterable whose iterator() returns null.
        if (iterator == null) {
            return null;
        }
        if (!iterator.hasNext()) {
            return EMPTY;
        }
        Object first = iterator.next();
        // A single element skips the builder: it yields that element's toString, or "" when the
        // element is null.
        if (!iterator.hasNext()) {
            return first != null ? first.toString() : EMPTY;
        }

        StringBuilder buf = new StringBuilder(256);

        String nonNullSeparator = separator == null ? EMPTY : separator;
        if (first != null) {
            buf.append(first);
        }
        while (iterator.hasNext()) {
            // A separator goes before each later element. A leading null therefore leaves a
            // separator behind, so [null, "x"] joined with "-" gives "-x".
            buf.append(nonNullSeparator);
            Object obj = iterator.next();
            if (obj != null) {
                buf.append(obj);
            }
        }
        return buf.toString();
    }
}

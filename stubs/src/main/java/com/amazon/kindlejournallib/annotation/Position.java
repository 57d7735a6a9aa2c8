// Stands in for the device's journal library class com.amazon.kindlejournallib.annotation.Position.
package com.amazon.kindlejournallib.annotation;

/**
 * The place of an annotation: a start, an end and a current place (for audio, in milliseconds), and five other
 * forms of the place that the Audible add-on leaves empty.
 */
public class Position {
    private final Integer start;
    private final Integer end;
    private final Integer current;

    public Position(Integer start, Integer end, Integer current, Object otherForm1, Object otherForm2,
                    Object otherForm3, Object otherForm4, Object otherForm5) {
        this.start = start;
        this.end = end;
        this.current = current;
    }

    @Override
    public String toString() {
        return start + (end == null ? "" : "-" + end) + (current == null ? "" : " (current " + current + ")") + " ms";
    }
}

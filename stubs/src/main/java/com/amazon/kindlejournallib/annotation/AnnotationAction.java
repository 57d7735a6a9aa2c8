// Stands in for the device's journal library class com.amazon.kindlejournallib.annotation.AnnotationAction.
package com.amazon.kindlejournallib.annotation;

/**
 * What a journaled annotation does to the annotation it names.
 */
public enum AnnotationAction {
    ADD, MODIFY, DELETE
}

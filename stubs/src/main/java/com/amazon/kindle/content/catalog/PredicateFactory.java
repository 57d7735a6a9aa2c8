// Stands in for the device framework's class com.amazon.kindle.content.catalog.PredicateFactory.
package com.amazon.kindle.content.catalog;

/**
 * Makes the conditions that catalog queries filter entries with.
 */
public final class PredicateFactory {
    private PredicateFactory() {
    }

    /**
     * @return a condition that holds when all of the given ones hold
     */
    public static Predicate and(Predicate[] predicates) {
        return new Predicate("And", null, null, predicates.clone());
    }

    /**
     * @return a condition that holds when the given one does not
     */
    public static Predicate not(Predicate predicate) {
        return new Predicate("Not", null, null, new Predicate[] { predicate });
    }

    /**
     * @return a condition that holds when the field's value, as text, is the given value
     */
    public static Predicate equal(String field, String value) {
        return new Predicate("Equals", field, new String[] { value }, null);
    }

    /**
     * @return a condition that holds when the field's value, as text, is one of the given values
     */
    public static Predicate f(String field, String[] values) {
        return new Predicate("In", field, values.clone(), null);
    }

    /**
     * @return a condition that holds when the (true or false) field is true
     */
    public static Predicate isTrue(String field) {
        return new Predicate("IsTrue", field, null, null);
    }

    /**
     * @return a condition that holds when the field has no value (null)
     */
    public static Predicate isNull(String field) {
        return new Predicate("Equals", field, new String[] { null }, null);
    }

    /**
     * @return a condition that holds when the field has a value: neither null nor empty
     */
    public static Predicate Bb(String field) {
        return new Predicate("HasValue", field, null, null);
    }
}

// Stands in for the device framework's class com.amazon.ebook.util.lang.AbstractEnum.
package com.amazon.ebook.util.lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named constant of a class of constants; each class keeps its constants in the order they were made.
 */
public abstract class AbstractEnum {
    private static final Map<Class<?>, List<AbstractEnum>> VALUES = new HashMap<>();

    private final String name;

    protected AbstractEnum(String name) {
        this.name = name;
        synchronized (VALUES) {
            VALUES.computeIfAbsent(getClass(), c -> new ArrayList<>()).add(this);
        }
    }

    /**
     * @return how many constants the class has
     */
    protected static int count(Class<?> enumClass) {
        synchronized (VALUES) {
            List<AbstractEnum> values = VALUES.get(enumClass);
            return values == null ? 0 : values.size();
        }
    }

    /**
     * Copies the constants of the class, in the order they were made, into the given array.
     *
     * @return the given array
     */
    protected static AbstractEnum[] values0(Class<?> enumClass, AbstractEnum[] array) {
        synchronized (VALUES) {
            List<AbstractEnum> values = VALUES.get(enumClass);
            for (int i = 0; values != null && i < values.size() && i < array.length; i++) {
                array[i] = values.get(i);
            }
            return array;
        }
    }

    /**
     * @return the constant of the class with the given name, or null if it has none of that name
     */
    protected static AbstractEnum valueOf0(Class<?> enumClass, String name) {
        synchronized (VALUES) {
            for (AbstractEnum value : VALUES.getOrDefault(enumClass, new ArrayList<>())) {
                if (value.name.equals(name)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * @return the constant's name
     */
    @Override
    public String toString() {
        return name;
    }
}

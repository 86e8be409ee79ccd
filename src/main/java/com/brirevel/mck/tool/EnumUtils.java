/*
 * Reverse lookup of an enum constant by the int its value() method returns, done by reflection.
 */
package com.brirevel.mck.tool;

import java.lang.reflect.Method;

public final class EnumUtils {
    private EnumUtils() {
    }

    /**
     * The constant of an enum whose value() equals the given number, or null when none does.
     */
    public static <T extends Enum<T>> T getEnum(Class<T> type, int value) {
        try {
            Method valueMethod = type.getMethod("value");
            for (T constant : type.getEnumConstants()) {
                // invoke boxes an int result into an Integer, which is unboxed for the comparison;
                // a value() of another type fails this cast instead.
                if (((Integer) valueMethod.invoke(constant)) == value) {
                    return constant;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " has no value()", e);
        }
        return null;
    }
}

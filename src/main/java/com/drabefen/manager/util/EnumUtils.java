package com.drabefen.manager.util;

public class EnumUtils {

    private EnumUtils() {
    }

    /**
     * The constant of the enum with the given ordinal; throws IllegalArgumentException when there
     * is none.
     */
    public static <E extends Enum<E>> E enumValueOf(Class<E> enumClass, int ordinal) {
        E[] values = enumClass.getEnumConstants();
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException(enumClass.getSimpleName() + " has no ordinal " + ordinal);
        }
        return values[ordinal];
    }
}

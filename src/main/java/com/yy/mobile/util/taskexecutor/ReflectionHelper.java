package com.yy.mobile.util.taskexecutor;

import java.lang.reflect.Field;

/**
 * Reads fields that a class does not expose.
 */
public class ReflectionHelper {

    /**
     * The value of the field declared on the target's class or one of its superclasses, private
     * ones too; null when there is no such field or it can't be read.
     */
    public static Object getFieldValue(Object target, String fieldName) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }
}

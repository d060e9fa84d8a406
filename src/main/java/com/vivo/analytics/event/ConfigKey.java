package com.vivo.analytics.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field of a {@link BaseConfig} record that is stored, under the given key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigKey {
    /**
     * Stored as "key#value". It must be unique within a class, or one field overwrites another.
     */
    String value();
}

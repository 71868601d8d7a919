/*
 * Stand-in for the ActiveAndroid ORM's @Column annotation: marks a DataBaseModel field that is
 * stored in a table column of the given name; unique columns get a UNIQUE constraint and save()
 * replaces the row holding the same value. Own code written from its callers.
 */
package com.external.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();

    boolean unique() default false;
}

/*
 * Stand-in for the ActiveAndroid ORM's @Table annotation: names the SQLite table a
 * DataBaseModel class is stored in. Own code written from its callers.
 */
package com.external.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}

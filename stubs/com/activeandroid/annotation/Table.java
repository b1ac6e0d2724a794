/*
 * Stand-in for ActiveAndroid's com.activeandroid.annotation.Table (ActiveAndroid, the SQLite ORM, is
 * not served by any registry): names the table that a Model subclass is stored in.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    /**
     * Table name, used as given (quoted) in the generated SQL.
     */
    String name();
}

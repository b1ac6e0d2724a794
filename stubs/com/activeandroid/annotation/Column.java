/*
 * Stand-in for ActiveAndroid's com.activeandroid.annotation.Column (ActiveAndroid, the SQLite ORM,
 * is not served by any registry): marks a field of a Model subclass as a stored column.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /**
     * Column name, used as given (quoted) in the generated SQL, so SQL keywords such as "like" work.
     */
    String name();
}

// Stand-in for the simxutils database library (me.shetj.simxutils): the column annotation, written from the app's callers.
package me.shetj.simxutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model field as a stored column. isId makes it the primary key; autoGen (the default,
 * since the app only ever writes autoGen = false) lets SQLite number a whole-number id when the
 * model's id is still 0 or null.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    boolean isId() default false;

    boolean autoGen() default true;
}

// Stand-in for the simxutils database library (me.shetj.simxutils): the table annotation, written from the app's callers.
package me.shetj.simxutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the SQLite table a model class is stored in. Without it the class's simple name is used.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();
}

/*
 * Replacement of the maker's toolkit annotation: a field that ReflectionDatabaseHelper leaves out.
 */
package pt.sapo.mobile.android.sapokit.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}

/*
 * Replacement of the maker's toolkit annotation: a plain marker.
 */
package pt.sapo.mobile.android.sapokit.annotation;

public @interface UserAgentGlobal {
}

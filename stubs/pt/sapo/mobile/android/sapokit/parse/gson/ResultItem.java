/*
 * Replacement of the maker's toolkit parse contract: what JsonToPojo gives back.
 */
package pt.sapo.mobile.android.sapokit.parse.gson;

public interface ResultItem<T> {

    /**
     * Called once the fields are parsed, to derive the rest.
     */
    void initialize();
}

/*
 * Replacement of the maker's toolkit parse result.
 */
package pt.sapo.mobile.android.sapokit.parse;

public class ParserObject<T> {

    private final boolean result;
    private final T parsedObject;

    public ParserObject(boolean result, T parsedObject) {
        this.result = result;
        this.parsedObject = parsedObject;
    }

    public boolean getResult() {
        return result;
    }

    public T getParsedObject() {
        return parsedObject;
    }
}

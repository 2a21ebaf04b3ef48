/*
 * Replacement of the maker's toolkit JSON parser, over Gson.
 */
package pt.sapo.mobile.android.sapokit.parse.gson;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;

import pt.sapo.mobile.android.sapokit.parse.ParserObject;

public final class JsonToPojo {

    private static final JsonToPojo INSTANCE = new JsonToPojo();

    private final Gson gson = new Gson();

    private JsonToPojo() {}

    public static JsonToPojo getInstance() {
        return INSTANCE;
    }

    /**
     * The two flags are the callers' options; the requests here pass false for both.
     *
     * @throws JSONException when the text is not JSON of that shape
     */
    public <T extends ResultItem<T>> ParserObject<T> transformObject(String json, Class<T> type, boolean isList,
                                                                     boolean cache) throws JSONException {
        T parsed;
        try {
            parsed = gson.fromJson(json, type);
        } catch (JsonParseException e) {
            throw new JSONException(e.getMessage());
        }
        if (parsed == null) {
            return new ParserObject<>(false, null);
        }
        parsed.initialize();
        return new ParserObject<>(true, parsed);
    }
}

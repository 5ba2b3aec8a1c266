/*
 * Hands out one lazily created Gson and one JsonParser shared across callers; creation is not
 * synchronized, so early concurrent calls may each build an instance.
 */
package co.evrato.mercury.tools;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

public class GsonTools {

    private static Gson gson;
    private static JsonParser jsonParser;

    private GsonTools() {}

    public static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    public static JsonParser getJsonParser() {
        if (jsonParser == null) {
            jsonParser = new JsonParser();
        }
        return jsonParser;
    }

}

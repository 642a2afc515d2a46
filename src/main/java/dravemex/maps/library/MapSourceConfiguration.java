/*
 * Describes one map source, either parsed from a JSON map entry or rebuilt from an Android Bundle
 * stored under the KEY_ constants.
 */
package dravemex.maps.library;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapSourceConfiguration {
    public static final String KEY_TITLE = "MAP_TITLE";
    public static final String KEY_PATH = "MAP_PATH";
    public static final String KEY_CACHER = "MAP_CACHER";
    public static final String KEY_FUNCTION = "MAP_FUNCTION";
    public static final String KEY_SERVERS = "MAP_SERVERS";


    public String title;
    public String path;
    public String function;
    public String[] servers;
    /**
     * Defaults apply when the JSON lacks the optional key; "Cache to files" is the value
     * MapsConfiguration matches to pick the file cache.
     */
    public String cacher = "Cache to files";
    public String user_agent = "undefined";
    public boolean isCache = true;

    public MapSourceConfiguration(JSONObject jsonMap) throws JSONException {
        // title, cache, function and servers are required: getString and getJSONArray throw
        // JSONException when a key is missing, and the constructor fails.
        this.title = jsonMap.getString("title");
        this.path = jsonMap.getString("cache");
        this.function = jsonMap.getString("function");
        if (jsonMap.has("is_cache"))
            this.isCache = Boolean.parseBoolean(jsonMap.getString("is_cache"));
        if (jsonMap.has("cacher"))
            this.cacher = jsonMap.getString("cacher");

        if (jsonMap.has("user_agent"))
            this.user_agent = jsonMap.getString("user_agent");

        JSONArray jsonServers = jsonMap.getJSONArray("servers");

        this.servers = new String[jsonServers.length()];
        for (int i = 0; i < jsonServers.length(); i++) {
            // Each servers element must be an object with a url field; only that url is kept, in
            // array order.
            servers[i] = jsonServers.getJSONObject(i).getString("url");
        }
    }

    /**
     * Only title, path, function, servers and cacher come from the Bundle; user_agent and isCache
     * keep their field defaults.
     */
    public MapSourceConfiguration(Bundle bundle) {
        this.title = bundle.getString(KEY_TITLE);
        this.path = bundle.getString(KEY_PATH);
        this.function = bundle.getString(KEY_FUNCTION);
        this.servers = bundle.getStringArray(KEY_SERVERS);
        this.cacher = bundle.getString(KEY_CACHER);
    }
}

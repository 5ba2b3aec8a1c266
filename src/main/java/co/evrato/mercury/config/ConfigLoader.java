/*
 * Fetches the configuration JSON over HTTP on ThreadTools' single worker thread, parses it with
 * Gson into Config and keeps both the parsed object and the raw text in static fields. The
 * callback runs on that worker thread, not the caller's. Its updated flag tells whether the text
 * differs from the last text fetched. destroy stops the worker and clears the cache, so the next
 * load reports updated as true.
 */
package co.evrato.mercury.config;

import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.GsonTools;
import co.evrato.mercury.tools.HttpTools;
import co.evrato.mercury.tools.ThreadTools;

public class ConfigLoader {

    private static final String logTag = ConfigLoader.class.getSimpleName();
    private static Config config;
    private static String lastRawConfig;

    private ConfigLoader() {}

    public static void loadConfig(final String url, final Callback callback) {
        loadConfig(url, null, callback);
    }

    public static void loadConfig(final String url, final String locale, final Callback callback) {
        MLog.d(logTag, "loadConfig url=" + url + " locale=" + locale);
        ThreadTools.getWorker().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String rawConfig = HttpTools.httpGet(url);
                    // The first load always counts as updated because lastRawConfig starts null;
                    // identical text later gives false, though config is still parsed again.
                    boolean updated = !rawConfig.equals(lastRawConfig);
                    lastRawConfig = rawConfig;
                    config = GsonTools.getGson().fromJson(lastRawConfig, Config.class);
                    MLog.d(logTag, "onConfigLoaded rawConfig=" + rawConfig + "\n updated=" + updated);
                    callback.onConfigLoaded(config, updated);
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.d(logTag, "onFailedToLoadConfig cause=" + e.getMessage());
                    callback.onFailedToLoadConfig(e.getMessage());
                }
            }
        });
    }

    /**
     * Null before the first successful parse and after destroy.
     */
    public static Config getConfig() {
        return config;
    }

    public static void destroy() {
        ThreadTools.destroyWorker();
        lastRawConfig = null;
        config = null;
    }

    public interface Callback {
        void onConfigLoaded(Config config, boolean updated);
        void onFailedToLoadConfig(String cause);
    }

}

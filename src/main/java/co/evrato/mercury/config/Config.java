/*
 * Plain data model that ConfigLoader fills with Gson from the remote JSON configuration; field
 * names match the JSON keys unless SerializedName maps them. Nested classes hold tabs, menu
 * entries, version thresholds, projects with their hosts, SNS push settings and a promo. A key
 * missing from the JSON leaves its field null, or false for the booleans.
 */
package co.evrato.mercury.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Config implements Serializable {

    /**
     * Held as a raw JsonElement, so its JSON shape is not fixed by this class and readers must
     * check its type themselves.
     */
    public JsonElement webviewUrl;
    public String defaultLocale;
    public JsonObject localisedValues;
    public LViS lvis;
    public Sns sns;
    public Promo promo;
    public VersionControl versionControl;
    public List<Tab> tabs;
    public List<MenuItem> moreMenu;
    public List<String> nortarenFingerprints;


    public static class Tab {
        public String type;
        public String caption;
        public String uri;
        public String icon;
        public String color;
        public String webviewUrl;
        public boolean durable;
        public boolean preload;
        public String analyticsCategory;
    }

    public static class MenuItem {
        public String type;
        public String caption;
        public String uri;
        public String webviewUrl;
        public JsonArray tabs;
    }

    public static class VersionControl {
        /**
         * Filled from the JSON key android.
         */
        @SerializedName("android")
        public Platform platform;

        public static class Platform {
            /**
             * Dotted version strings in the form UpdateChecker compares, such as 2.7.3.
             */
            public String minimalVersion;
            public String recommendedVersion;
        }
    }

    public static class LViS {
        public List<Project> projects;

        public static class Project {
            public String uuid;
            public String name;
            public String host;
        }
    }

    public static class Sns {
        public String region;
        public String key;
        public String secret;
        /**
         * topic and platformApp stay raw JSON objects rather than being mapped to typed classes.
         */
        public JsonObject topic;
        public JsonObject platformApp;
    }

    public static class Promo {
        public String image;
        public String uri;
        public boolean hero;
    }

}

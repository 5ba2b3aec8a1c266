package co.evrato.mercury;

public class UrlTools {

    private UrlTools() {}

    public static String fixUrl(String url) {
        if (url != null && !url.startsWith("http:") && !url.startsWith("https:")) {
            return "http:" + url;
        } else {
            return url;
        }
    }

}

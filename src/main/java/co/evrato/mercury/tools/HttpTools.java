/*
 * Performs plain HTTP GETs. httpGetFile opens the connection and rejects any non-2xx status, and
 * httpGet drains that stream into a UTF-8 string, closing it whether or not reading fails.
 */
package co.evrato.mercury.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTools {

    private HttpTools() {}

    /**
     * The body of a GET as UTF-8 text.
     */
    public static String httpGet(String url) throws IOException {
        InputStream in = httpGetFile(url);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 only at the end of the stream. Each pass copies just the bytes read,
            // so a short last read of 100 bytes appends 100 bytes, not 4096.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The body of a GET as a stream, which the caller closes. A status outside 2xx throws.
     */
    public static InputStream httpGetFile(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        // Only 2xx passes: 199 and 300 both throw, so any 3xx status that reaches this point
        // counts as a failure too.
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection.getInputStream();
    }

}

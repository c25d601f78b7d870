// Stand-in for the host platform's URL helper.
package kd.bos.form.control;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class UrlUtil {

    private UrlUtil() {
    }

    /** The decoded value of the query parameter, or null when the URL has none of that name. */
    public static String getParam(String url, String name) {
        if (url == null || name == null) {
            return null;
        }
        int q = url.indexOf('?');
        String query = q < 0 ? url : url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (name.equals(decode(key))) {
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}

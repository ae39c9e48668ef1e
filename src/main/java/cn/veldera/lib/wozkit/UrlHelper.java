/*
 * Parses URL query strings into a map of decoded keys and values.
 */
package cn.veldera.lib.wozkit;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlHelper {
    /**
     * Splits a query string such as "a=1&b=x%20y" into its decoded pairs; text before a '?' is
     * skipped and a key without '=' maps to "".
     */
    public static Map<String, String> GetParams(String queryString) {
        Map<String, String> params = new HashMap<>();
        if (queryString == null) {
            return params;
        }
        // With no '?', indexOf returns -1, so +1 gives 0 and the whole string is kept; "p?a=1"
        // becomes "a=1".
        String query = queryString.substring(queryString.indexOf('?') + 1);
        for (String pair : query.split("&")) {
            // Skips the empty pieces made by "a=1&&b=2" or by a trailing '&'.
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // For a repeated key, the later pair wins.
            params.put(decode(key), decode(value));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}

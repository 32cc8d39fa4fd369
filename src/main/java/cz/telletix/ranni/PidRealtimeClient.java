/*
 * Builds the realtime request URL, downloads it over HTTP with optional gzip, and parses the body
 * into a JSONObject. fetch calls url to choose between the bare endpoint (no detail) and a
 * per-trip query. It then hands the response to read, which uses the compact parser exactly when
 * no detail was given.
 */
package cz.telletix.ranni;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class PidRealtimeClient {
    static final String ENDPOINT = System.getProperty("telletix.realtime", "https://api.transit-planner.example/api/journey-v2/realtime");
    /**
     * Byte cap of 31,457,280 (30 MiB), passed with every response body to
     * CompactRealtime.LimitedInput.
     */
    static final int LIMIT = 30 * 1024 * 1024;

    static String url(JSONObject detail) throws Exception {
        StringBuilder value = new StringBuilder(ENDPOINT);
        if (detail == null) return value.toString();
        JSONArray legs = detail.getJSONObject("journey").getJSONArray("legs");
        // Between one and eight legs are accepted, and each tripId must be 1 to 180 characters;
        // anything else fails before any request is made.
        if (legs.length() < 1 || legs.length() > 8) throw new IOException("Invalid realtime journey");
        var identities = new LinkedHashSet<String>();
        for (int i = 0; i < legs.length(); i++) {
            String identity = legs.getJSONObject(i).getString("tripId");
            if (identity.isEmpty() || identity.length() > 180) throw new IOException("Invalid realtime trip identity");
            identities.add(identity);
        }
        // The LinkedHashSet drops duplicate trip ids but keeps first-seen order, so legs with ids
        // A, B, A give ?trip=A&trip=B; the first parameter takes '?' and the rest take '&'.
        boolean first = true;
        for (String identity : identities) {
            value.append(first ? '?' : '&').append("trip=").append(URLEncoder.encode(identity, StandardCharsets.UTF_8));
            first = false;
        }
        return value.toString();
    }

    static JSONObject read(InputStream raw, boolean compact) throws Exception {
        try (InputStream stream = new CompactRealtime.LimitedInput(raw, LIMIT)) {
            return compact ? CompactRealtime.read(new InputStreamReader(stream, StandardCharsets.UTF_8))
                : new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static JSONObject fetch(JSONObject detail) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(detail)).openConnection();
        connection.setRequestProperty("User-Agent", "Telletix/0.6.24");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // Redirects are not followed, so a 3xx answer fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("PID realtime is unavailable");
            try (InputStream raw = connection.getInputStream();
                 InputStream stream = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(raw) : raw) {
                return read(stream, detail == null);
            }
        } finally {
            connection.disconnect();
        }
    }
}

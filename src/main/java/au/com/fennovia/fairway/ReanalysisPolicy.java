/*
 * Decides whether a new analysis result should replace the stored one, returning the replacement
 * or null to keep the current result.
 */
package au.com.fennovia.fairway;

import org.json.JSONObject;

public final class ReanalysisPolicy {
    public static JSONObject replacement(JSONObject current,
            JSONObject candidate) throws Exception {
        if (candidate == null || candidate.optJSONObject("measurement") == null
                || candidate.optJSONArray("frames") == null
                || candidate.getJSONArray("frames").length() == 0) return null;
        // A partial result never replaces a complete one.
        if (current != null && current.has("measurement")
                && !"partial".equals(current.optString("analysis_status"))
                && "partial".equals(candidate.optString("analysis_status")))
            return null;
        // Reparsing yields a separate object, so candidate is left untouched while the
        // replacement's measurement keeps the current id and captured_at when those exist.
        JSONObject next = new JSONObject(candidate.toString());
        if (current != null && current.optJSONObject("measurement") != null) {
            JSONObject old = current.getJSONObject("measurement");
            JSONObject updated = next.getJSONObject("measurement");
            for (String key : new String[]{"id", "captured_at"}) {
                if (old.has(key)) updated.put(key, old.get(key));
            }
        }
        return next;
    }

    private ReanalysisPolicy() {}
}

/*
 * Loads the reference pose and video from the app's private files directory and renders one pose
 * frame as a wireframe bitmap. pose parses the stored JSON. localVideo hashes the video and
 * returns it only when the hash equals VIDEO_SHA256. draw uses nearest to pick the frame closest
 * to a time, and visible to check each keypoint, before drawing edges and a head circle. Point
 * coordinates are treated as fractions of the bitmap's width and height.
 */
package au.com.fennovia.fairway;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reference pose and video, read from the app's private storage. */
public final class RoryReference {
    public static final String CREDIT = "Rory McIlroy • face-on iron. Source: Mike’s 3D Life, YouTube, 5 October 2022; supplied by the user. Estimated wireframe and manually labelled phases, not coach validated. Edited slow motion is not real swing timing. Private use under permission stated by the user. Both video and wireframe stay in private device storage, outside the public APK. No endorsement.";
    public static final String VIDEO_SHA256 = "dbc4931411a3374ecf5dce4c773e9e210a1c2c740099c402e20901ce3de47de4";
    public static final String SOURCE = "https://www.youtube.com/watch?v=ro7RZErg7ng";

    public static JSONObject pose(Context context) throws Exception {
        // The path is relative to getFilesDir. A missing file makes FileInputStream throw, and the
        // exception passes to the caller.
        File poseFile = new File(context.getFilesDir(), "references/rory-iron-pose.json");
        try (FileInputStream in = new FileInputStream(poseFile)) {
            // The whole file is read into memory and decoded as UTF-8 before parsing.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Returns the imported reference video only if its SHA-256 matches the expected hash, otherwise null. */
    public static File localVideo(Context context) throws Exception {
        File file = new File(context.getFilesDir(), "references/rory-iron.mp4");
        // A missing file returns null, but read errors still throw.
        if (!file.isFile()) return null;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            // Hashing in 64 KiB chunks avoids holding the whole video in memory.
            byte[] buffer = new byte[1 << 16];
            for (int read; (read = in.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        // Each byte becomes two lowercase hex digits. Masking with 0xff stops sign extension, so
        // byte -1 gives "ff".
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return VIDEO_SHA256.equals(actual.toString()) ? file : null;
    }

    /**
     * Same rule as the overlay's nearest: closest t wins, the earlier frame wins a tie, and an
     * empty array throws.
     */
    static JSONObject nearest(JSONArray frames, long time) throws Exception {
        JSONObject best = frames.getJSONObject(0);
        for (int index = 1; index < frames.length(); index++) {
            JSONObject frame = frames.getJSONObject(index);
            if (Math.abs(frame.getLong("t") - time) < Math.abs(best.getLong("t") - time)) best = frame;
        }
        return best;
    }

    /** Draws the keypoint wireframe onto a copy of the given frame, or onto a blank canvas when there is none. */
    public static Bitmap draw(Bitmap base, JSONObject pose, long time, boolean professional) throws Exception {
        // With no base frame, a 540x960 bitmap gets the overlay's dark background. Otherwise a
        // mutable copy is drawn on and the given bitmap is left as it was.
        Bitmap output = base == null ? Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888) : base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);
        if (base == null) canvas.drawColor(Color.rgb(12, 30, 26));
        // User frame times count from the analysis start. With offset 1500 and time 2000, the
        // frame nearest 500 is chosen. Reference times use no offset.
        long offset = professional ? 0 : pose.optLong("analysis_start_offset_ms");
        JSONObject setup = pose.optJSONObject("setup");
        // Before the analysed clip starts, the user's setup pose is shown when there is one.
        JSONObject frame = (!professional && time < offset && setup != null)
                ? setup : nearest(pose.getJSONArray("frames"), time - offset);
        JSONArray points = frame.getJSONArray("p");
        Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        pen.setColor(professional ? Color.rgb(80, 225, 125) : Color.rgb(255, 85, 85));
        // Stroke width scales with the bitmap width but is never under 3 px. A 540-wide bitmap
        // gives about 3.18.
        pen.setStrokeWidth(Math.max(3f, output.getWidth() / 170f));
        final int[][] edges = {{11, 12}, {11, 13}, {13, 15}, {12, 14}, {14, 16},
                {11, 23}, {12, 24}, {23, 24}, {23, 25}, {25, 27}, {24, 26}, {26, 28}};
        for (int[] edge : edges) {
            // Both ends must pass visible. An index past the array end returns false rather than
            // throwing.
            if (visible(points, edge[0]) && visible(points, edge[1])) {
                JSONArray a = points.getJSONArray(edge[0]); JSONArray b = points.getJSONArray(edge[1]);
                canvas.drawLine((float) a.getDouble(0) * output.getWidth(), (float) a.getDouble(1) * output.getHeight(),
                        (float) b.getDouble(0) * output.getWidth(), (float) b.getDouble(1) * output.getHeight(), pen);
            }
        }
        if (visible(points, 0)) {
            JSONArray head = points.getJSONArray(0);
            pen.setStyle(Paint.Style.STROKE);
            // The head radius is 2.5% of the bitmap width.
            canvas.drawCircle((float) head.getDouble(0) * output.getWidth(), (float) head.getDouble(1) * output.getHeight(), output.getWidth() * .025f, pen);
        }
        return output;
    }

    static boolean visible(JSONArray points, int index) throws Exception {
        if (index >= points.length()) return false;
        JSONArray point = points.getJSONArray(index);
        // optDouble returns NaN for a missing or non-numeric value, and the isFinite checks then
        // reject the point.
        double x = point.optDouble(0), y = point.optDouble(1), confidence = point.optDouble(2);
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(confidence)
                && confidence >= 0.65 && x >= 0d && x <= 1d && y >= 0d && y <= 1d;
    }
}

/*
 * Shows a full-screen dialog that overlays a user's saved swing on a stored professional reference
 * pose as two wireframes. show first asks ProfessionalComparison.matches whether the measurement
 * fits the reference, then loads the reference through RoryReference.pose. It builds a title, this
 * view, six phase buttons and a note. Each button writes the shared phase field and invalidates
 * the view. onDraw then picks the user and reference frames for that phase and calls drawPose
 * twice, the reference solid green and the user dashed red, each placed by a SkeletonAlignment
 * transform built from its own address pose.
 */
package au.com.fennovia.fairway;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReferenceOverlay extends View {
    /**
     * Pairs of keypoint indices joined by a line. The visible method below reads each index
     * directly, so a p array shorter than 29 entries throws, and onDraw falls through to its catch
     * message.
     */
    private static final int[][] EDGES = {
            {11, 12}, {11, 13}, {13, 15}, {12, 14}, {14, 16}, {11, 23},
            {12, 24}, {23, 24}, {23, 25}, {25, 27}, {24, 26}, {26, 28}
    };
    /**
     * The user's analysis JSON. onDraw reads its frames, measurement, setup, aspect and
     * analysis_start_offset_ms.
     */
    private final JSONObject actual;
    /**
     * The reference pose JSON. It needs frames, a phase_ms array indexed by phase, and aspect.
     */
    private final JSONObject reference;
    /**
     * One Paint is shared by every drawing step, so each step resets colour, text size, stroke or
     * path effect before it draws.
     */
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index into the six button labels, from 0 for Setup to 5 for Finish. Only the buttons change
     * it.
     */
    private int phase = 0;

    private ReferenceOverlay(Context context, JSONObject actual, JSONObject reference) {
        super(context);
        this.actual = actual;
        this.reference = reference;
    }

    /**
     * Throws if measurement is absent or the pose file can't be read. When the match fails, it
     * shows an alert and returns before the pose is read.
     */
    public static void show(Context context, JSONObject userAnalysis) throws Exception {
        JSONObject measurement = userAnalysis.getJSONObject("measurement");
        if (!ProfessionalComparison.matches(measurement)) {
            new AlertDialog.Builder(context)
                    .setTitle("No matching reference overlay")
                    .setMessage("Rory reference: right-handed face-on iron. View and handedness are never silently changed.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        JSONObject pose = RoryReference.pose(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(context);
        title.setText("SAVED SWING COMPARISON\nGREEN: Rory McIlroy   RED: you\nChoose a position below to compare. This is your saved swing, not the live camera.");
        root.addView(title);
        ReferenceOverlay view = new ReferenceOverlay(context, userAnalysis, pose);
        // A zero height with weight 1 makes the overlay take all the vertical space the title,
        // buttons and note leave free.
        root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        String[] labels = {"Setup", "Backswing", "Top", "Downswing", "Impact", "Finish"};
        for (int rowIndex = 0; rowIndex < 2; rowIndex++) {
            LinearLayout row = new LinearLayout(context);
            for (int colIndex = 0; colIndex < 3; colIndex++) {
                // Row-major index: row 1, column 2 gives 1*3+2 = 5, which is Finish.
                int value = rowIndex * 3 + colIndex;
                Button button = new Button(context);
                button.setText(labels[value]);
                button.setTextSize(11);
                row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // Each loop pass has its own final value, so each button's lambda keeps its own
                // phase.
                button.setOnClickListener(pressed -> { view.phase = value; view.invalidate(); });
            }
            root.addView(row);
        }
        TextView note = new TextView(context);
        note.setText("Both use one fixed address ankle root and projected leg-plus-torso segment-length scale across all phases. Neutral standing calibration is not yet available for this reference, so do not judge standing height from this overlay. No per-phase repositioning or mirroring. Camera perspective and body proportions still differ. Rory McIlroy, user-supplied Mike\u2019s 3D Life video; estimated pose, manually labelled phases. No coach review or fault score.");
        note.setTextSize(12);
        root.addView(note);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(root);
        dialog.show();
        // Sizing the window to the screen gives the weighted overlay a real height to draw into.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(12, 30, 26));
        pen.setColor(Color.WHITE);
        pen.setTextSize(30);
        pen.setPathEffect(null);
        // Impact (phase 4) draws only a notice and no skeletons.
        if (phase == 4) {
            canvas.drawText("Impact not established", 20, 60, pen);
            canvas.drawText("No invented impact wireframe", 20, 105, pen);
            return;
        }
        try {
            JSONArray referenceFrames = reference.getJSONArray("frames");
            JSONArray actualFrames = actual.getJSONArray("frames");
            JSONObject userMeasurement = actual.getJSONObject("measurement");
            JSONObject userSetup = actual.optJSONObject("setup");
            // The user's setup p array is the address anchor that drawPose aligns from, so without
            // it no user skeleton can be placed.
            JSONArray userAnchor = userSetup == null ? null : userSetup.optJSONArray("p");
            if (userAnchor == null) {
                canvas.drawText("Setup anchor absent in this older analysis", 16, 45, pen);
                canvas.drawText("New captures are needed for aligned overlay", 16, 85, pen);
                return;
            }
            long userTime;
            JSONArray userPoints;
            // Setup uses the anchor pose itself, together with the setup's own recorded video
            // time.
            if (phase == 0) {
                userPoints = userAnchor;
                userTime = userSetup.optLong("video_time_ms");
            } else {
                long backswing = userMeasurement.getLong("backswing_ms");
                long returnTime = userMeasurement.getLong("return_ms");
                // Target time per phase. With backswing_ms 800 and return_ms 300: Backswing is
                // 400, Top is 800 and Downswing is 950. Finish uses the last frame's t.
                long userCanonical = phase == 1 ? backswing / 2
                        : phase == 2 ? backswing
                        : phase == 3 ? backswing + returnTime / 2
                        : actualFrames.getJSONObject(actualFrames.length() - 1).getLong("t");
                JSONObject frame = nearest(actualFrames, userCanonical);
                userPoints = frame.getJSONArray("p");
                // Frame times count from the start of the analysed clip, so the offset (0 when
                // absent) is added to give a time within the whole local video.
                userTime = actual.optLong("analysis_start_offset_ms") + frame.getLong("t");
            }
            // phase_ms holds one reference time per phase index, and nearest picks the closest
            // reference frame to it.
            JSONObject proFrame = nearest(referenceFrames, reference.getJSONArray("phase_ms").getLong(phase));
            // The reference's first frame serves as its address anchor for alignment.
            JSONArray proAnchor = referenceFrames.getJSONObject(0).getJSONArray("p");
            drawPose(canvas, proFrame.getJSONArray("p"), proAnchor, reference.getDouble("aspect"), Color.rgb(80, 225, 125), false);
            drawPose(canvas, userPoints, userAnchor, actual.optDouble("aspect", 9d / 16d), Color.rgb(255, 85, 85), true);
            pen.setColor(Color.WHITE);
            pen.setPathEffect(null);
            pen.setTextSize(27);
            // Milliseconds are shown as seconds, for example 1234 becomes "1.23 s". Locale.UK
            // fixes the decimal separator.
            canvas.drawText(String.format(Locale.UK, "Your local video: %.2f s • phase estimate", userTime / 1000d), 16, 35, pen);
        } catch (Exception unavailable) {
            pen.setColor(Color.WHITE);
            canvas.drawText("This phase has insufficient retained evidence", 16, 60, pen);
        }
    }

    private void drawPose(Canvas canvas, JSONArray points, JSONArray addressAnchor, double aspect, int color, boolean dashed) throws Exception {
        SwingEngine.Point[] anchor = new SwingEngine.Point[addressAnchor.length()];
        for (int index = 0; index < addressAnchor.length(); index++) {
            JSONArray pair = addressAnchor.getJSONArray(index);
            anchor[index] = new SwingEngine.Point((float) pair.getDouble(0), (float) pair.getDouble(1), (float) pair.getDouble(2));
        }
        // A null transform skips this skeleton entirely, including the head message.
        SkeletonAlignment.Transform frame = SkeletonAlignment.fromAddress(anchor, aspect);
        if (frame == null) return;
        // Pixels per transformed unit is the smaller of 66% of the height and 80% of the width.
        // For a 1080x1600 view that gives min(1056, 864) = 864.
        float scale = Math.min(getHeight() * 0.66f, getWidth() * 0.80f);
        pen.setColor(color);
        pen.setStrokeWidth(dashed ? 5 : 4);
        pen.setPathEffect(dashed ? new DashPathEffect(new float[]{12, 8}, 0) : null);
        for (int[] edge : EDGES) {
            if (!visible(points, edge[0], edge[1])) continue;
            JSONArray a = points.getJSONArray(edge[0]);
            JSONArray b = points.getJSONArray(edge[1]);
            // Each transformed point is offset from an origin at the horizontal centre and 85% of
            // the way down the view.
            canvas.drawLine((float) (getWidth() / 2 + frame.x(a.getDouble(0)) * scale),
                    (float) (getHeight() * 0.85 + frame.y(a.getDouble(1)) * scale),
                    (float) (getWidth() / 2 + frame.x(b.getDouble(0)) * scale),
                    (float) (getHeight() * 0.85 + frame.y(b.getDouble(1)) * scale), pen);
        }
        // Keypoint 0 is drawn as the head circle, in the current colour and dash style.
        if (visible(points, 0)) {
            JSONArray head = points.getJSONArray(0);
            float headX = (float) (getWidth() / 2 + frame.x(head.getDouble(0)) * scale);
            float headY = (float) (getHeight() * 0.85 + frame.y(head.getDouble(1)) * scale);
            pen.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(headX, headY, 14, pen);
            pen.setStyle(Paint.Style.FILL);
            // Points 11 and 12 are averaged in source coordinates. Their midpoint then goes
            // through the same transform to make the line from the head.
            if (visible(points, 11) && visible(points, 12)) {
                double shoulderX = (points.getJSONArray(11).getDouble(0) + points.getJSONArray(12).getDouble(0)) / 2d;
                double shoulderY = (points.getJSONArray(11).getDouble(1) + points.getJSONArray(12).getDouble(1)) / 2d;
                canvas.drawLine(headX, headY,
                        (float) (getWidth() / 2 + frame.x(shoulderX) * scale),
                        (float) (getHeight() * 0.85 + frame.y(shoulderY) * scale), pen);
            }
        } else {
            pen.setColor(Color.WHITE);
            pen.setPathEffect(null);
            pen.setTextSize(23);
            // Different baselines (95 for the user, 65 for the reference) keep the two messages
            // from overlapping.
            canvas.drawText(dashed ? "Your head tracking is unavailable here"
                    : "Reference head tracking is unavailable here", 16, dashed ? 95 : 65, pen);
        }
    }

    private static boolean visible(JSONArray points, int... indices) throws Exception {
        // A point counts as visible only when its third value is at least 0.65. No range or
        // finiteness check is made here.
        for (int index : indices) if (points.getJSONArray(index).getDouble(2) < 0.65) return false;
        return true;
    }

    private static JSONObject nearest(JSONArray frames, long time) throws Exception {
        // Keeps the frame whose t is closest to time, and the earlier frame on a tie. An empty
        // array throws.
        JSONObject best = frames.getJSONObject(0);
        for (int index = 1; index < frames.length(); index++) {
            JSONObject frame = frames.getJSONObject(index);
            if (Math.abs(frame.getLong("t") - time) < Math.abs(best.getLong("t") - time)) best = frame;
        }
        return best;
    }
}

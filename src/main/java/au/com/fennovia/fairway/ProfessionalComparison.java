/*
 * Opens and builds a full-screen, side-by-side comparison between the user's saved swing and a
 * reference clip, driven by one seek bar. The bar's 0–1000 position is mapped to a time in each
 * video through two four-point phase timelines. show only launches ProfessionalComparisonActivity
 * with the session folder. That activity calls render, which checks the swing's metadata, builds
 * the views, opens both videos with MediaMetadataRetriever, and stores its dialog and position
 * back on the activity. Each position change bumps a shared request counter and queues a decode on
 * one background thread; results are posted to the main thread and dropped if a newer request or a
 * dismissal has come since.
 */
package au.com.fennovia.fairway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProfessionalComparison {
    /**
     * True only for a face-on, right-handed iron swing, the one combination the reference covers;
     * optString gives an empty string for missing keys, so absent fields fail the match instead of
     * throwing.
     */
    public static boolean matches(JSONObject m) {
        return "face_on".equals(m.optString("view"))
                && "right".equals(m.optString("handedness"))
                && "iron".equals(m.optString("club"));
    }

    /**
     * Maps a seek position (0 to 1000) to a millisecond time on a four-entry phase timeline; the
     * mapping itself is done by ComparisonTimeline.at.
     */
    public static long phaseTime(long[] times, int pos) {
        return ComparisonTimeline.at(times, pos);
    }

    /**
     * Passes only the session directory; the activity re-reads video.mp4 and analysis.json from
     * that directory itself.
     */
    public static void show(Context context, File video, JSONObject analysis)
            throws Exception {
        Intent intent = new Intent(context, ProfessionalComparisonActivity.class);
        intent.putExtra("session_directory", video.getParentFile().getAbsolutePath());
        context.startActivity(intent);
    }

    /**
     * The context must be a ProfessionalComparisonActivity, since it is cast to one to store the
     * dialog and seek position. Missing analysis keys or an unopenable video throw, leaving the
     * caller to report the failure.
     */
    public static void render(Activity context, File video, JSONObject analysis,
            int initialPosition)
            throws Exception {
        JSONObject m = analysis.getJSONObject("measurement");
        // A mismatch shows an explanation and finishes the activity instead of building the
        // comparison.
        if (!matches(m)) {
            new AlertDialog.Builder(context).setTitle("No matching professional clip")
                    .setMessage("The Rory reference is a right-handed, face-on iron swing. "
                            + "A matching driver, wedge, left-handed or down-the-line reference "
                            + "is not installed. Your footage is never mirrored to imply a match.")
                    .setPositiveButton("Back", (a, b) -> context.finish())
                    .setOnCancelListener(d -> context.finish()).show();
            return;
        }
        String club = m.getString("club");
        File referenceVideo = RoryReference.localVideo(context);
        JSONObject referencePose = RoryReference.pose(context);
        boolean[] overlay = {true};
        JSONArray frames = analysis.getJSONArray("frames");
        long offset = analysis.optLong("analysis_start_offset_ms");
        long back = m.getLong("backswing_ms"), ret = m.getLong("return_ms");
        JSONObject setup = analysis.optJSONObject("setup");
        long setupVideoTime = setup == null ? -1L
                : setup.optLong("video_time_ms", -1L);
        // When no setup time is available this is negative, and the user timeline then starts at
        // the analysis offset, which the phase label also reports.
        long sourceSetupTime = ComparisonTimeline.setup(setupVideoTime, offset);
        // Phase times in the source video are the analysis offset plus the measured durations,
        // with finish at the last analysed frame; offset 200, backswing 900 and return 300 give
        // top 1100 and impact 1400.
        long top = offset + back, impact = offset + back + ret,
                finish = offset + frames.getJSONObject(frames.length()-1).getLong("t");
        long[] user = {sourceSetupTime >= 0L ? sourceSetupTime : offset,
                top, impact, finish};
        // Manually labelled phase times in the reference clip, in milliseconds.
        long[] pro = {0, 2600, 3440, 6300};
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(12,4,12,4);
        LinearLayout header = new LinearLayout(context);
        Button close = new Button(context); close.setText("Back");
        close.setOnClickListener(v -> context.finish());
        header.addView(close);
        TextView label = new TextView(context);
        label.setText("Your swing / Rory McIlroy\nRight-handed • face-on • " + club);
        header.addView(label, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
        TextView note = new TextView(context);
        note.setText("Compare movement, not a perfect pose. User phases are wrist estimates; "
                + "reference phases are manually labelled (about ±0.1 s in this slow-motion clip). Camera "
                + "perspective differs. No tempo target, "
                + "similarity score or coach approval.");
        Button reference = new Button(context); reference.setText("About reference");
        reference.setOnClickListener(v -> new AlertDialog.Builder(context)
                .setTitle("Reference and limitations")
                .setMessage(note.getText() + "\n\nRory McIlroy • face-on iron. "
                        + "Source: Example Golf Channel, YouTube, 5 October 2022; supplied by the user. "
                        + "Estimated wireframe and manually labelled phases, not coach validated. "
                        + "Edited slow motion is not real swing timing. Private use under permission stated "
                        + "by the user. Both video and wireframe stay in private device storage, outside the "
                        + "public APK. No endorsement.")
                .setPositiveButton("Done", null)
                .setNeutralButton("Source video", (a,b) -> context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(RoryReference.SOURCE))))
                .show());
        header.addView(reference);
        LinearLayout images = new LinearLayout(context);
        ImageView userImage = new ImageView(context), proImage = new ImageView(context);
        userImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        proImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        images.addView(userImage, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        images.addView(proImage, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        root.addView(images, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        TextView phase = new TextView(context); root.addView(phase);
        SeekBar seek = new SeekBar(context);
        seek.setContentDescription("Comparison position");
        seek.setMax(1000);
        seek.setMinimumHeight((int) (48 * context.getResources()
                .getDisplayMetrics().density));
        root.addView(seek);
        TextView licence = new TextView(context);
        licence.setText("Footage: ExampleUploader / Wikimedia Commons, CC0 1.0. "
                + "Trimmed, resized and audio removed. Athlete identified "
                + "by source caption; LPGA profile confirms professional "
                + "status. No endorsement. Source and licence in Reference sources.");
        // The single-thread executor runs decode tasks and the final close in submission order, so
        // the retrievers are not closed while a frame is being decoded on them.
        ExecutorService loader = Executors.newSingleThreadExecutor();
        Handler main = new Handler(Looper.getMainLooper());
        AtomicInteger requestId = new AtomicInteger();
        MediaMetadataRetriever userFrames = new MediaMetadataRetriever();
        MediaMetadataRetriever rory = new MediaMetadataRetriever();
        // Both videos are opened before the dialog exists, and any runtime failure from
        // setDataSource is rethrown to the activity's error dialog. With no local reference video,
        // rory stays unopened and is never used to decode.
        try {
            userFrames.setDataSource(video.getAbsolutePath());
            if (referenceVideo != null) rory.setDataSource(referenceVideo.getAbsolutePath());
        } catch (RuntimeException unopened) {
            // No dialog exists yet, so its dismiss listener cannot release these.
            loader.shutdown();
            try { userFrames.close(); rory.close(); } catch (Exception ignored) {}
            throw unopened;
        }
        Dialog dialog = new Dialog(context, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        ((ProfessionalComparisonActivity) context).comparison = dialog;
        dialog.setContentView(root);
        // Dismissal first bumps requestId so queued decodes skip themselves, then queues the close
        // behind them and shuts the executor down, which still lets queued tasks run. It finishes
        // the activity unless it is already finishing or onDestroy has set closing.
        dialog.setOnDismissListener(value -> {
            requestId.incrementAndGet();
            loader.execute(() -> {
                try { userFrames.close(); rory.close(); } catch (Exception ignored) {}
            });
            loader.shutdown();
            if (!context.isFinishing()
                    && !((ProfessionalComparisonActivity) context).closing)
                context.finish();
        });
        LinearLayout phases = new LinearLayout(context);
        String[] names = {"Setup", "Backswing", "Top", "Downswing", "Impact", "Finish"};
        // A negative position marks a phase that cannot be located.
        int[] positions = {0, 167, 333, 500, -1, 1000};
        // The buttons only move the seek bar, so loading goes through the same listener as
        // dragging; Impact has no position and explains why instead.
        for (int i = 0; i < names.length; i++) {
            int position = positions[i];
            Button button = new Button(context); button.setText(names[i]); button.setTextSize(12);
            phases.addView(button, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            button.setOnClickListener(v -> {
                if (position < 0) new AlertDialog.Builder(context)
                        .setTitle("Impact not established")
                        .setMessage("Club–ball contact has not been detected. Wrist return is not impact.")
                        .setPositiveButton("Done", null).show();
                else seek.setProgress(position);
            });
        }
        root.addView(phases);
        SeekBar.OnSeekBarChangeListener comparisonListener = new SeekBar.OnSeekBarChangeListener() {
            // Runs on every progress change, including ones set from code by the phase buttons,
            // the overlay toggle and start-up, and records the position on the activity so it
            // survives recreation.
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                ((ProfessionalComparisonActivity) context).position = p;
                int id = requestId.incrementAndGet();
                // Positions 0, 333 and 1000 get phase names; others get a range indexed by p * 3 /
                // 1001, so 200 gives 0 (Setup → top), 500 gives 1 and 999 gives 2.
                phase.setText(p == 0 ? (sourceSetupTime >= 0L
                            ? "Setup" : "Setup frame not retained — showing movement start")
                        : p == 333 ? "Top" : p == 1000 ? "Finish"
                        : (new String[]{"Setup → top", "Top → wrist return",
                                "Wrist return → finish"})[Math.min(2, p * 3 / 1001)]);
                loader.execute(() -> {
                    // Skip requests superseded by a newer position.
                    if (id != requestId.get()) return;
                    try {
                        long userTime = phaseTime(user, p), proTime = phaseTime(pro, p);
                        // Retriever times are in microseconds, hence the factor of 1000 on the
                        // millisecond phase times.
                        Bitmap leftOriginal = userFrames.getFrameAtTime(userTime * 1000,
                                MediaMetadataRetriever.OPTION_CLOSEST);
                        // Without a local reference video no frame is decoded, and the right image
                        // always comes from draw with a null frame and the reference pose,
                        // whatever the overlay setting.
                        Bitmap rightOriginal = referenceVideo == null ? null
                                : rory.getFrameAtTime(proTime * 1000,
                                        MediaMetadataRetriever.OPTION_CLOSEST);
                        Bitmap left = overlay[0] && leftOriginal != null
                                ? RoryReference.draw(leftOriginal, analysis, userTime, false)
                                : leftOriginal;
                        Bitmap right = overlay[0] || referenceVideo == null
                                ? RoryReference.draw(rightOriginal, referencePose, proTime, true)
                                : rightOriginal;
                        // An original is recycled only when draw produced a separate bitmap; when
                        // it is itself the image to be shown, it must stay usable.
                        if (leftOriginal != null && leftOriginal != left) leftOriginal.recycle();
                        if (rightOriginal != null && rightOriginal != right) rightOriginal.recycle();
                        main.post(() -> {
                            // A result that arrives after a newer request or after dismissal is
                            // freed here instead of shown.
                            if (id != requestId.get() || !dialog.isShowing()) {
                                if (left != null) left.recycle();
                                if (right != null) right.recycle();
                                return;
                            }
                            userImage.setImageBitmap(left);
                            proImage.setImageBitmap(right);
                            userImage.setContentDescription(left == null
                                    ? "Your swing frame unavailable"
                                    : "Your saved swing frame loaded");
                            proImage.setContentDescription(right == null
                                    ? "Professional frame unavailable"
                                    : referenceVideo == null
                                    ? "Rory reference wireframe loaded"
                                    : "Rory reference video frame loaded");
                            if (left == null || right == null) phase.setText(
                                    "A comparison frame could not be decoded.");
                        });
                    } catch (Exception loadFailure) {
                        // A decoding failure leaves the previous images in place and only changes
                        // the label.
                        main.post(() -> phase.setText(
                                "This video frame could not be decoded."));
                    }
                });
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        };
        seek.setOnSeekBarChangeListener(comparisonListener);
        Button overlayButton = new Button(context); overlayButton.setText("Wireframes on");
        // Toggling re-runs the listener at the current position so both images are redrawn with
        // the new setting.
        overlayButton.setOnClickListener(v -> {
            overlay[0] = !overlay[0];
            overlayButton.setText(overlay[0]
                    ? "Wireframes on" : "Wireframes off");
            comparisonListener.onProgressChanged(seek, seek.getProgress(), false);
        });
        header.addView(overlayButton);
        dialog.show(); dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        seek.setProgress(Math.max(0, Math.min(1000, initialPosition)));
        // setProgress raises no change event when the value is unchanged, as with a starting
        // position of 0, so the first load is requested directly; for other positions this
        // duplicate request simply supersedes the first.
        comparisonListener.onProgressChanged(seek, seek.getProgress(), false);
    }
}

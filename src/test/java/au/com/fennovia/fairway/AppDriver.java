/*
 * Base class for Robolectric tests that run the app through its real screens. Subclasses first
 * build session folders on disk through LocalSessions and the helpers here, then call start() to
 * launch MainActivity from the launcher intent. They drive it by clicking buttons by label and
 * choosing items or buttons in the latest dialog. The activity field is set only by start(), so
 * status(), menu(), review() and anything else that reads the screen need start() first. Each
 * click or choice idles the main looper so dialogs and status text are current before the test
 * reads them, while waitUntil covers results that arrive from background threads.
 */
package au.com.fennovia.fairway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a user does: launcher start, Menu and Review swing, dialog items, buttons. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    /**
     * The Robolectric application context, whose private files folder holds the sessions,
     * profile.json and references folders these tests create and read.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final File files = app.getFilesDir();
    /**
     * Null until start() runs, so any helper that reads the screen must come after it.
     */
    MainActivity activity;

    LocalSessions sessions() throws Exception {
        // Builds a new LocalSessions object over files/sessions on each call, so every call works
        // on the same folder on disk.
        return new LocalSessions(new File(files, "sessions"));
    }

    /** A finalized session whose video is given, with capture.json and, if frames, its pose cache. */
    LocalSessions.Session session(File video, List<SwingEngine.Frame> frames, String handedness,
                                  boolean analyse) throws Exception {
        LocalSessions store = sessions();
        LocalSessions.Session session = store.create();
        // With no video given, a three-byte file becomes the session video, so the session still
        // has a video file on disk.
        if (video == null) Files.write(session.video().toPath(), new byte[]{1, 2, 3});
        else Files.copy(video.toPath(), session.video().toPath());
        // Every session built here is face-on with an iron, and only handedness varies, which the
        // comparison and overlay tests use to make sessions match or not.
        JSONObject capture = new JSONObject().put("view", "face_on").put("club", "iron")
                .put("handedness", handedness);
        Files.write(new File(session.directory(), "capture.json").toPath(),
                capture.toString().getBytes(StandardCharsets.UTF_8));
        // The pose cache is written before analysis so the analyzer can work from these frames for
        // the video rather than from the three-byte file.
        if (frames != null) PrivatePoseCache.write(session.video(), frames);
        if (analyse) {
            // Analysis runs with a progress callback that does nothing and keeps the first swing
            // found; get(0) throws if no swing is detected, so frames passed with analyse true
            // must contain one.
            JSONObject doc = SavedVideoAnalyzer.analyze(app, session.video(), capture, p -> { })
                    .swings().get(0);
            store.analyzed(session, doc.toString());
        }
        // Finalizing comes last, after the video, capture.json and any analysis are in place.
        store.finalized(session, true, "Video finalized");
        return session;
    }

    LocalSessions.Session swingSession(String handedness) throws Exception {
        // A 5000 ms synthetic swing sampled every 33 ms, analysed and finalized.
        return session(null, Swing.frames(5000, 33), handedness, true);
    }

    /** The reference pose file the user supplies, made from the same synthetic swing. */
    void referencePose() throws Exception {
        JSONArray frames = new JSONArray();
        for (SwingEngine.Frame f : Swing.frames(5000, 100))
            frames.put(new JSONObject().put("t", f.time()).put("p", SavedVideoAnalyzer.points(f.points())));
        File file = new File(files, "references/rory-iron-pose.json");
        file.getParentFile().mkdirs();
        // The file also carries an aspect of 0.75 and six ascending phase times in milliseconds.
        Files.write(file.toPath(), new JSONObject().put("frames", frames).put("aspect", 0.75)
                .put("phase_ms", new JSONArray(new long[]{0, 2400, 2800, 2950, 3100, 3500}))
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, as a launch from the home
        // screen would.
        activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        return activity;
    }

    static void idle() {
        // Runs every task already due on the main looper without moving the clock, so delayed
        // posts stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds. Background threads keep running, and the
     * device clock moves on with real time, as loopers on those threads wait on it.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A 60-second limit in real time, not device time.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            // Each round advances the main looper 20 ms so delayed main-thread posts fire, checks
            // the condition, then sleeps 20 ms of real time so background threads can progress; a
            // condition already true returns after the first advance.
            advance(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            Thread.sleep(20);
        }
    }

    static void advance(Duration time) {
        // Moves the paused main-looper clock forward and runs everything that falls due, so a
        // 10-second replay finishes at once in real time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    String status() {
        // Reads the second non-button text view under the content view (index 1); index 0 is a
        // different label.
        return text(activity.findViewById(android.R.id.content), 1).getText().toString();
    }

    static AlertDialog alert() {
        // The most recently shown dialog, which can be null before any dialog appears.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void choose(int item) {
        // Clicks the list item at that position, counting from zero.
        shadowOf(alert()).clickOnItem(item);
        idle();
    }

    static void press(int which) {
        // which is a button constant such as AlertDialog.BUTTON_POSITIVE or BUTTON_NEUTRAL.
        alert().getButton(which).performClick();
        idle();
    }

    void menu(int item) {
        click(activity, "Menu");
        choose(item);
    }

    void review(int item) {
        click(activity, "Review swing");
        choose(item);
    }

    /** Every view under root of the given type, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i), type));
        return out;
    }

    static TextView text(View root, int index) {
        // Buttons are also TextViews, so they are dropped before counting; index counts plain text
        // views only, and orElseThrow fails when there are fewer.
        return views(root, TextView.class).stream().filter(v -> !(v instanceof android.widget.Button))
                .skip(index).findFirst().orElseThrow();
    }

    static void click(Object owner, String label) {
        // owner must be an Activity or a Dialog; any other object fails the cast.
        View root = owner instanceof Activity a ? a.getWindow().getDecorView()
                : ((Dialog) owner).getWindow().getDecorView();
        // Labels are compared ignoring case and the first match is clicked; a missing label fails
        // the test with its name.
        views(root, android.widget.Button.class).stream()
                .filter(b -> b.getText().toString().equalsIgnoreCase(label)).findFirst()
                .orElseThrow(() -> new AssertionError("No button " + label)).performClick();
        idle();
    }
}

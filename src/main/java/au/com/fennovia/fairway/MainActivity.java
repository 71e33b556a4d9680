/*
 * Records golf swings with the phone's back camera, tracks body landmarks on the device, and lets
 * the user review, trim, re-analyse, compare and sync each saved session. onCreate builds every
 * view in code, restores preferences and the player profile, and binds the camera once permission
 * is granted. Camera frames run on the single worker thread through analyze, which runs the pose
 * landmarker and feeds SwingEngine; the transition to COMPLETE calls serialize, stores the
 * analysis and stops the recording. The recorder's Finalize event then hands the video to
 * autoIsolate, and exportLocated trims and analyses one located window after another. State shared
 * across threads sits in volatile fields, and many posted callbacks re-check closed, capturing or
 * replayGeneration before touching views.
 */
package au.com.fennovia.fairway;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.media3.transformer.Transformer;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    private static final String BASE = "https://swingsync.example";
    /**
     * One thread runs pose-model creation, live frame analysis, saved-video analysis and
     * pose.close(), so the landmarker is only used from this thread and these jobs never overlap.
     * A long re-analysis therefore delays live frames, but processing keeps Record disabled while
     * it runs.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * HTTP calls for sign-in and sync get their own thread so a slow server never holds up frame
     * analysis on the worker.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Replaced with a handedness-specific instance on the worker thread at each recording's Start
     * event. This initial instance exists only so analyze can read engine.phase before any
     * recording has started.
     */
    private SwingEngine engine = new SwingEngine(false);
    private PreviewView preview;
    private Skeleton overlay;
    private Spinner club;
    private TextView status;
    private Button replay;
    private Button sync;
    private Button record;
    private CheckBox handed;
    private TextView metrics;
    private boolean speakingReady = false;
    private TextToSpeech speech;
    private VideoCapture<Recorder> videoCapture;
    private Recording recording;
    /**
     * The session currently being recorded, or null. analyze reads it once per frame on the worker
     * thread, and the main-thread post compares it again, so results from a recording that has
     * already finalized are dropped.
     */
    private volatile LocalSessions.Session capturing;
    /**
     * Uptime in milliseconds at the recorder's Start event. serialize subtracts it from frame
     * times to turn them into offsets within the saved video.
     */
    private long videoStartMs;
    private LocalSessions sessions;
    private LocalSessions.Session selected;
    private JSONObject localAnalysis;
    private Dialog videoDialog;
    private Transformer trimJob;
    /**
     * True while a saved skeleton, a video or a comparison is on screen. It hides the live readout
     * and makes analyze ignore camera frames.
     */
    private volatile boolean replaying = false;
    /**
     * Set first in onDestroy so worker jobs and posted callbacks that finish later leave the views
     * alone.
     */
    private volatile boolean closed = false;
    /**
     * Only true between a face-on recording's Start event and stop or finalize. analyze skips
     * every frame while it is false.
     */
    private volatile boolean analyzing = false;
    /**
     * Set by stopRecording before recording.stop(), so repeated stop requests and Record clicks
     * are ignored until Finalize clears it.
     */
    private volatile boolean stopping = false;
    /**
     * True from the prepare call until the Start event. recordingActive then stays true until stop
     * begins, and the two flags together decide whether the button reads Record or Stop.
     */
    private boolean startingRecording = false;
    private boolean recordingActive = false;
    private volatile long analyzedFrameCount = 0;
    /**
     * viewMode is the saved setup choice. captureView is copied from it when recording starts, so
     * a recording keeps the view it began with.
     */
    private String viewMode = "face_on";
    private String captureView = "face_on";

    /**
     * Cleared whenever capture setup is saved and written into capture.json at each recording, so
     * a session records whether the user confirmed alignment for that setup.
     */
    private boolean alignmentConfirmed = false;
    /**
     * NaN until the first gravity reading arrives. NaN shows as "Level sensor unavailable" on the
     * overlay and is stored as null in capture.json.
     */
    private float cameraRoll = Float.NaN;
    private float cameraTilt = Float.NaN;
    private SensorManager sensorManager;
    // Derives camera roll and tilt from the gravity vector for the level readout.
    private final SensorEventListener levelListener = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent event) {
            // Roll is atan2(x, y) of gravity: an upright phone with all gravity on y reads 0°, and
            // one turned fully sideways (x = 9.81, y = 0) reads 90°. Tilt is the angle of the z
            // component against the in-plane magnitude: upright with z = 0 gives 0°, lying flat
            // gives 90°.
            cameraRoll = (float) Math.toDegrees(Math.atan2(event.values[0], event.values[1]));
            cameraTilt = (float) Math.toDegrees(Math.atan2(
                    event.values[2], Math.hypot(event.values[0], event.values[1])));
            // The readout is drawn only in live mode, so there is nothing to redraw during a
            // replay.
            if (overlay != null && !replaying) overlay.invalidate();
        }
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
    private PoseLandmarker pose;
    /**
     * True while a re-analysis, trim export or swing isolation runs. It keeps Record, Review swing
     * and the menu unavailable so no recording starts mid-job.
     */
    private boolean processing = false;
    private String captureClub = "iron";
    private boolean captureLeft = false;
    /**
     * Starts empty. An empty profile at sign-in causes the server's profile to be fetched and
     * saved locally instead of pushing this one.
     */
    private JSONObject playerProfile = new JSONObject();
    /**
     * An empty token means not signed in. upload clears it after any failure, so the next sync
     * asks for credentials again.
     */
    private String token = "";
    private JSONObject measurement;
    private JSONArray savedFrames;
    private int replayIndex = 0;
    /**
     * Each new replay, video, comparison or recording increments it. A queued replay runnable
     * exits when its captured generation no longer matches.
     */
    private int replayGeneration = 0;
    /**
     * Uptime of the last spoken cue. say keeps cues at least 2 s apart, and framing guidance waits
     * 8 s before repeating.
     */
    private long lastVoice = 0;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Restores the camera view saved by captureSetup, defaulting to face-on.
        viewMode = getPreferences(MODE_PRIVATE).getString("view", "face_on");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20, 48, 20, 24);
        root.setBackgroundColor(Color.rgb(12, 30, 26));
        setContentView(root);
        // Replaces the fixed padding with the system-bar insets plus a small margin so nothing is
        // drawn under the status or navigation bars. It returns the insets unconsumed so children
        // still receive them.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            v.setPadding(bars.left + 20, bars.top + 12, bars.right + 20, bars.bottom + 12);
            return insets;
        });

        LinearLayout header = new LinearLayout(this);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("AI GOLF SWING ANALYZER");
        title.setTextColor(Color.rgb(160, 229, 187));
        title.setTextSize(15);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button menu = new Button(this);
        menu.setText("Menu");
        menu.setOnClickListener(v -> mainMenu());
        header.addView(menu);
        root.addView(header);
        status = new TextView(this);
        status.setText("Camera stays on this phone. Select capture setup before recording.");
        status.setTextColor(Color.WHITE);
        status.setTextSize(16);
        status.setMaxLines(3);
        root.addView(status);

        FrameLayout camera = new FrameLayout(this);
        // A height of 0 with weight 1 gives the camera frame all height left over after the
        // header, status, metrics and controls.
        root.addView(camera, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        preview = new PreviewView(this);
        preview.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        camera.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the preview in the same FrameLayout, so the skeleton and crosshair are drawn
        // over the camera image.
        overlay = new Skeleton();
        camera.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        metrics = new TextView(this);
        metrics.setTextColor(Color.WHITE);
        metrics.setTextSize(12);
        metrics.setMaxLines(2);
        metrics.setText("Prototype • body landmarks only • no club or rotation measurement");
        root.addView(metrics);

        // The handedness box and club spinner are not added to the main layout. captureSetup
        // places them in its dialog, and their current values are read when recording starts.
        handed = new CheckBox(this);
        handed.setText("Left-handed golfer");
        handed.setTextColor(Color.BLACK);
        handed.setChecked(getPreferences(MODE_PRIVATE).getBoolean("left_handed", false));
        club = new Spinner(this);
        club.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"iron", "driver", "wedge"}));
        // The saved index comes from getSelectedItemPosition, so it stays within the three club
        // entries.
        club.setSelection(getPreferences(MODE_PRIVATE).getInt("club_index", 0));

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(controls);
        // Clicks are ignored during start, stop or background processing. Otherwise a non-null
        // recording means this click stops it.
        record = button(controls, "Record", () -> {
            if (!startingRecording && !stopping && !processing) {
                if (recording != null) stopRecording(); else startRecording();
            }
        });
        record.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The minimum size is given in dp and converted with display density. For example, 96 dp
        // at density 2.75 is 264 px.
        record.setMinWidth((int) (96 * getResources().getDisplayMetrics().density));
        record.setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
        record.setSingleLine(true);
        replay = button(controls, "Review swing", () -> chooseReplay());
        sync = new Button(this);
        sync.setOnClickListener(v -> login());

        // If the sessions folder cannot be opened, sessions stays null. Record is disabled here,
        // and updateRecordControl keeps it disabled because it checks sessions.
        try {
            sessions = new LocalSessions(new File(getFilesDir(), "sessions"));
            sessions.recoverInterrupted();
        } catch (IOException e) {
            status.setText("Local storage unavailable. Recording disabled.");
            record.setEnabled(false);
        }
        // speakingReady becomes true only on successful initialisation, so say drops cues that
        // arrive earlier or after a failed start.
        speech = new TextToSpeech(this, code -> {
            if (code == TextToSpeech.SUCCESS) {
                speakingReady = true;
                speech.setLanguage(Locale.UK);
            }
        });
        // A missing or unparsable profile file leaves the empty profile in place.
        try {
            playerProfile = new JSONObject(new String(Files.readAllBytes(
                    new File(getFilesDir(), "profile.json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        load();
        // Request code 10 is matched in onRequestPermissionsResult, which starts the camera once
        // the user grants access.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
        else requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
    }

    /**
     * Creates a button that runs the given action. In a horizontal row it gets zero width and
     * weight 1, so buttons share the row equally; in a vertical layout it keeps its natural size.
     */
    private Button button(LinearLayout root, String label, Runnable click) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(v -> click.run());
        if (root.getOrientation() == LinearLayout.HORIZONTAL)
            root.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        else root.addView(b);
        return b;
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Any denial, an empty result array or a different request code leads to the settings
        // hint.
        if (request == 10 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else status.setText("Camera permission is needed for local tracking. Enable it in Android Settings.");
    }

    /**
     * Shows Stop only while a recording is live and not already stopping. Record is enabled only
     * when no start, stop or processing is pending, the camera has bound videoCapture, session
     * storage opened, and camera permission is still granted.
     */
    private void updateRecordControl() {
        if (record == null) return;
        record.setText(recordingActive && !stopping ? "Stop" : "Record");
        record.setEnabled(!startingRecording && !stopping && !processing
                && videoCapture != null && sessions != null
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void mainMenu() {
        // Menu actions can change the selected session or setup, so the menu stays closed while a
        // recording or background job is running.
        if (recording != null || processing) {
            status.setText("Finish recording or processing before opening the menu.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Practice tools")
                .setItems(new String[]{
                        "Camera setup, club and handedness",
                        "On-device session history",
                        "Player profile",
                        "Sign in / sync selected measurement",
                        "Recently deleted"}, (d, i) -> {
                    // Item indexes follow the array above. Index 3 (sign in / sync) falls through
                    // to the final else and calls login.
                    if (i == 0) captureSetup();
                    else if (i == 1) history();
                    else if (i == 2) editProfile();
                    else if (i == 4) recentlyDeleted();
                    else login();
                }).show();
    }

    /**
     * Shows a dialog to choose camera view, club and handedness; saving stores the choices and
     * opens the alignment guide.
     */
    private void captureSetup() {
        if (recording != null) {
            status.setText("Finish recording before changing setup.");
            return;
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(24, 8, 24, 8);
        Spinner view = new Spinner(this);
        view.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Face-on · body analysis + video",
                        "Down-the-line · video only"}));
        view.setSelection("face_on".equals(viewMode) ? 0 : 1);
        TextView viewLabel = new TextView(this); viewLabel.setText("Camera view"); form.addView(viewLabel);
        form.addView(view);
        // The club spinner and handedness box are reused in every dialog. They must be detached
        // from their previous parent first, because Android throws IllegalStateException when a
        // view that already has a parent is added again.
        if (club.getParent() instanceof ViewGroup) ((ViewGroup) club.getParent()).removeView(club);
        if (handed.getParent() instanceof ViewGroup) ((ViewGroup) handed.getParent()).removeView(handed);
        TextView clubLabel = new TextView(this); clubLabel.setText("Club category"); form.addView(clubLabel);
        form.addView(club);
        form.addView(handed);
        new AlertDialog.Builder(this).setTitle("Capture setup").setView(form)
                .setPositiveButton("Save and align", (d, w) -> {
                    // Position 0 means face-on, anything else down-the-line. Club and handedness
                    // changes take effect in the widgets even if the dialog is closed without
                    // saving; only the stored preferences wait for Save.
                    viewMode = view.getSelectedItemPosition() == 0 ? "face_on" : "down_the_line";
                    // A changed setup needs a fresh alignment check, so confirmation resets until
                    // the guide's positive button sets it again.
                    alignmentConfirmed = false;
                    getPreferences(MODE_PRIVATE).edit()
                            .putString("view", viewMode)
                            .putInt("club_index", club.getSelectedItemPosition())
                            .putBoolean("left_handed", handed.isChecked()).apply();
                    showAlignmentGuide();
                })
                .setNegativeButton("Close", null).show();
    }

    private void showAlignmentGuide() {
        new AlertDialog.Builder(this)
                .setTitle(viewMode.equals("face_on") ? "Face-on setup" : "Down-the-line setup")
                .setMessage("Set the lens at YOUR hand height at address. Secure the phone upright and level. "
                        + (viewMode.equals("face_on")
                        ? "Face the golfer, perpendicular to the target line, centred opposite the hands."
                        : "Stand the camera behind the hands, looking parallel to the target line. This mode records video only; body metrics and professional comparison are disabled.")
                        + "\n\nCentre the hands on the crosshair. Move far enough back to include your full body and entire club arc. Check clearance with a slow rehearsal. The app checks body framing only in face-on mode; it cannot detect club clearance or infer absolute camera height/target line.\n\nThe roll/tilt readout uses gravity sensors; it is not height or target-line calibration. Use a ground alignment aid outside the swing area. Guidance: Team Titleist, How to Film Your Swing (2021).")
                .setPositiveButton("I checked alignment", (d, w) -> {
                    // alignmentConfirmed only records the user's own confirmation. It is copied
                    // into capture.json at the next recording start.
                    alignmentConfirmed = true;
                    status.setText(viewMode + " · " + club.getSelectedItem() + " · alignment self-confirmed");
                })
                .setNegativeButton("Keep unconfirmed", (d, w) -> alignmentConfirmed = false)
                .show();
    }

    /**
     * Starts a new session and its CameraX recording. The recorder's event callback drives all
     * later state changes, from Start through Finalize.
     */
    private void startRecording() {
        if (startingRecording || stopping || processing || videoCapture == null
                || sessions == null || recording != null) {
            status.setText("Wait for the camera or current recording to finish.");
            return;
        }
        // A new recording cancels any skeleton replay by bumping the generation and clears the
        // last drawn skeleton.
        replaying = false; replayGeneration++; analyzing = false; overlay.points = null; overlay.invalidate();
        // Handedness, view and club are frozen here so serialize and the capture file use the
        // setup the recording started with.
        boolean left = handed.isChecked();
        captureLeft = left;
        captureView = viewMode;
        captureClub = club.getSelectedItem().toString();
        startingRecording = true;
        recordingActive = false;
        updateRecordControl();
        try {
            // The session and capture.json are written before the recorder starts, so the setup is
            // kept even if recording fails. If any step throws, the outer catch resets every
            // recording flag.
            LocalSessions.Session session = sessions.create();
            capturing = session;
            stopping = false;
            try (FileOutputStream out = new FileOutputStream(new File(session.directory(), "capture.json"))) {
                out.write(new JSONObject()
                        .put("view", captureView).put("club", captureClub)
                        .put("handedness", left ? "left" : "right")
                        .put("alignment_user_confirmed", alignmentConfirmed)
                        .put("roll_degrees", Float.isFinite(cameraRoll) ? Float.valueOf(cameraRoll) : JSONObject.NULL)
                        .put("tilt_degrees", Float.isFinite(cameraTilt) ? Float.valueOf(cameraTilt) : JSONObject.NULL)
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            // Setup and review controls stay disabled until Finalize or the failure path enables
            // them again.
            handed.setEnabled(false);
            club.setEnabled(false);
            replay.setEnabled(false);
            sync.setEnabled(false);
            // Recording is capped at 100 MiB (100 × 1024 × 1024 bytes) or 60 000 ms. CameraX
            // reports reaching either cap as a Finalize event with an error, which this handler
            // treats as interrupted.
            recording = videoCapture.getOutput().prepareRecording(this,
                            new FileOutputOptions.Builder(session.video())
                                    .setFileSizeLimit(100L * 1024 * 1024)
                                    .setDurationLimitMillis(60_000)
                                    .build())
                    .start(ContextCompat.getMainExecutor(this), event -> {
                        if (event instanceof VideoRecordEvent.Start) {
                            startingRecording = false; recordingActive = true; updateRecordControl();
                            videoStartMs = SystemClock.uptimeMillis();
                            // The start time is recorded with the session. If that fails, the
                            // recording is stopped, so no video exists without its start entry.
                            try { sessions.started(session, videoStartMs); }
                            catch (IOException e) {
                                status.setText("Could not journal recording."); stopRecording(); return;
                            }
                            // The engine is replaced on the worker thread so the change is ordered
                            // with analyze calls on that same thread. Analysis starts only if this
                            // session is still recording, is not stopping, and is face-on; a
                            // down-the-line recording is never analysed.
                            worker.execute(() -> {
                                engine = new SwingEngine(left);
                                if (capturing == session && !stopping
                                        && "face_on".equals(captureView)) analyzing = true;
                            });
                            status.setText("face_on".equals(captureView)
                                    ? "Recording locally. Hold address until Ready."
                                    : "Recording down-the-line video only. Swing when ready, then tap Stop. No face-on analysis is applied.");
                        }
                        // Finalize arrives once per recording, whether it ended normally, by a cap
                        // or by an error. It clears every recording flag before reading the
                        // session back.
                        if (event instanceof VideoRecordEvent.Finalize end) {
                            analyzing = false;
                            recording = null;
                            capturing = null;
                            stopping = false;
                            startingRecording = false;
                            recordingActive = false;
                            updateRecordControl();
                            handed.setEnabled(true); club.setEnabled(true);
                            replay.setEnabled(true); sync.setEnabled(true);
                            try {
                                // An errored recording is finalized as unsuccessful with the
                                // recorder's error code, and it skips automatic isolation below.
                                sessions.finalized(session, !end.hasError(),
                                        end.hasError() ? "Recorder error " + end.getError()
                                                : "Video finalized");
                                // Selecting loads the analysis that analyze stored, if any.
                                // measurement is then non-null only when this recording produced a
                                // completed swing, which decides whether the status shows its cue.
                                select(session);
                                status.setText(end.hasError() ? "Recording interrupted; retained files are in session history."
                                        : (measurement != null
                                        ? measurement.optString("cue") + " Video saved on this phone."
                                        : "Video saved locally. Isolating the swing on this phone…"));
                                if (!end.hasError()) autoIsolate(session);
                            } catch (Exception e) {
                                status.setText("Recording ended; could not read session. Files remain on this phone.");
                            }
                        }
                    });
            status.setText("Starting local video recording…");
        } catch (Exception e) {
            analyzing = false;
            capturing = null; recording = null;
            startingRecording = false; recordingActive = false; stopping = false;
            updateRecordControl();
            handed.setEnabled(true); club.setEnabled(true); replay.setEnabled(true);
            sync.setEnabled(true);
            status.setText("Cannot record: " + e.getMessage());
        }
    }

    /**
     * The guard makes a second call harmless, for example analyze's completion stop arriving after
     * a manual Stop. Finalize resets the flags set here.
     */
    private void stopRecording() {
        if (recording == null || stopping) return;
        analyzing = false; stopping = true; recordingActive = false; updateRecordControl();
        if (recording != null) { recording.stop(); status.setText("Saving local video…"); }
    }

    /**
     * Loads the pose model on the worker thread, then binds the camera on the main thread once the
     * provider future completes. The landmarker uses VIDEO mode, which requires increasing
     * timestamps; analyze supplies them from uptimeMillis.
     */
    private void startCamera() {
        worker.execute(() -> {
            try {
                pose = PoseLandmarker.createFromOptions(this, PoseLandmarker.PoseLandmarkerOptions.builder()
                        .setBaseOptions(BaseOptions.builder().setModelAssetPath("pose_landmarker_lite.task").build())
                        .setRunningMode(RunningMode.VIDEO).setNumPoses(1)
                        .setMinPoseDetectionConfidence(0.65f).setMinTrackingConfidence(0.65f).build());
                main.post(() -> {
                    ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
                    future.addListener(() -> {
                        try {
                            ProcessCameraProvider provider = future.get();
                            Preview pv = new Preview.Builder().build();
                            pv.setSurfaceProvider(preview.getSurfaceProvider());
                            // KEEP_ONLY_LATEST drops frames that arrive while the worker is busy
                            // instead of queueing them. RGBA output lets plane 0 be copied
                            // straight into an ARGB_8888 bitmap.
                            ImageAnalysis analysis = new ImageAnalysis.Builder()
                                    .setTargetResolution(new Size(640, 480))
                                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                                    .build();
                            analysis.setAnalyzer(worker, this::analyze);
                            videoCapture = VideoCapture.withOutput(new Recorder.Builder()
                                    .setQualitySelector(QualitySelector.from(Quality.SD)).build());
                            // Preview, analysis and video are bound together to the back camera
                            // and this activity's lifecycle. A device that cannot combine them
                            // throws, and the catch leaves videoCapture null, which keeps Record
                            // disabled.
                            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, pv, analysis, videoCapture);
                            updateRecordControl();
                            status.setText("Camera ready. Tap Record. Video and skeleton stay on this phone.");
                        } catch (Exception e) {
                            videoCapture = null; updateRecordControl();
                            status.setText("Camera/video combination unavailable: " + e.getClass().getSimpleName());
                        }
                    }, ContextCompat.getMainExecutor(this));
                });
            } catch (Exception e) {
                main.post(() -> status.setText("Pose model could not start: " + e.getClass().getSimpleName()));
            }
        });
    }

    /**
     * Runs on the worker thread for each camera frame. It converts the frame to an upright bitmap,
     * detects one pose, feeds the engine, and posts drawing, speech and completion handling to the
     * main thread.
     */
    private void analyze(ImageProxy image) {
        try {
            // Frames are ignored unless a face-on recording is being analysed and the engine has
            // not yet completed. After completion, no later frame changes the result.
            if (closed || replaying || !analyzing || engine.phase == SwingEngine.Phase.COMPLETE || pose == null) return;
            LocalSessions.Session session = capturing;
            // capturing is read once, so every later step of this frame uses the same session even
            // if Finalize clears the field meanwhile.
            if (session == null) return;
            // Rows may be padded, so copy at the stride width and crop to the image size.
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            // Row stride in bytes divided by bytes per pixel gives the padded row width. For
            // example, 2624 / 4 = 656 pixels for a 640-wide image, and the crop below keeps only
            // the first 640 columns.
            int padded = plane.getRowStride() / plane.getPixelStride();
            Bitmap raw = Bitmap.createBitmap(padded, image.getHeight(), Bitmap.Config.ARGB_8888);
            raw.copyPixelsFromBuffer(plane.getBuffer());
            // Rotating by the reported rotation makes landmarks come out in upright image
            // coordinates. createBitmap can return the source itself when no crop or rotation is
            // needed, which is why raw is recycled only when it is a different object.
            Matrix m = new Matrix(); m.postRotate(image.getImageInfo().getRotationDegrees());
            Bitmap bitmap = Bitmap.createBitmap(raw, 0, 0, image.getWidth(), image.getHeight(), m, true);
            long now = SystemClock.uptimeMillis();
            MPImage input = new BitmapImageBuilder(bitmap).build();
            PoseLandmarkerResult result = pose.detectForVideo(input, now);
            analyzedFrameCount++;
            input.close();
            SwingEngine.Point[] points = null;
            if (!result.landmarks().isEmpty()) {
                List<NormalizedLandmark> lm = result.landmarks().get(0);
                points = new SwingEngine.Point[lm.size()];
                for (int i = 0; i < lm.size(); i++) {
                    NormalizedLandmark p = lm.get(i);
                    // A landmark's confidence is the lower of visibility and presence, and a
                    // missing value counts as 0. Drawing and metrics therefore need both values to
                    // be high.
                    points[i] = new SwingEngine.Point(p.x(), p.y(), Math.min(
                            p.visibility().orElse(0f), p.presence().orElse(0f)));
                }
            }
            // The phase is read before and after accept so transitions such as entering READY or
            // COMPLETE can be detected exactly once.
            var before = engine.phase;
            // The aspect passed is width over height of the rotated frame. For example, a portrait
            // 480 × 640 frame gives 0.75, which the engine and overlay use to undo the normalised
            // coordinates.
            engine.accept(new SwingEngine.Frame(now, points, (float) bitmap.getWidth() / bitmap.getHeight()));
            var after = engine.phase;
            String guidance = engine.guidance;
            SwingEngine.Point[] draw = points;
            int bw = bitmap.getWidth(), bh = bitmap.getHeight();
            // serialize runs only on the frame that enters COMPLETE. It runs here on the worker
            // thread because it reads earlier sessions' files.
            JSONObject completed = after == SwingEngine.Phase.COMPLETE && before != after
                    ? serialize(engine.result, session.id(), videoStartMs, bw, bh) : null;
            main.post(() -> {
                // A frame that finished after its recording stopped, or after a new one began, is
                // dropped without drawing.
                if (capturing != session || !analyzing) return;
                overlay.points = draw; overlay.aspect = (float) bw / bh; overlay.invalidate();
                // During backswing, return and finish, spoken cues are cut off and the status
                // stays neutral, so no audio plays mid-swing.
                boolean quiet = after == SwingEngine.Phase.BACKSWING || after == SwingEngine.Phase.RETURN || after == SwingEngine.Phase.FINISH;
                status.setText(quiet ? "Observing…" : guidance);
                if (quiet && speech != null && speech.isSpeaking()) speech.stop();
                // Framing guidance repeats at most every 8 s while the golfer is being framed. The
                // other cues speak once on entering READY or COMPLETE, with the coaching cue at
                // completion.
                if (after == SwingEngine.Phase.FRAMING && SystemClock.uptimeMillis() - lastVoice > 8000) say(guidance);
                if (!quiet && after != before && (after == SwingEngine.Phase.READY || after == SwingEngine.Phase.COMPLETE))
                    say(completed == null ? guidance : completed.optJSONObject("measurement").optString("cue"));
                // The analysis is stored before stopping, so it is already on disk when Finalize
                // selects the session.
                if (completed != null) {
                    try { sessions.analyzed(session, completed.toString()); }
                    catch (IOException e) { status.setText("Analysis storage failed. Video will still be retained."); }
                    stopRecording();
                }
            });
            // Bitmaps are recycled as soon as the frame has been handed off. The overlay keeps
            // only the landmark array, not the bitmap.
            bitmap.recycle(); if (raw != bitmap) raw.recycle();
        } catch (Exception ignored) {
            main.post(() -> status.setText("Tracking paused. Restart camera or try brighter light."));
        } finally { image.close(); }
    }

    /**
     * Drops cues while text-to-speech is not ready or within 2 s of the last one. QUEUE_FLUSH cuts
     * off anything still speaking.
     */
    private void say(String text) {
        if (!speakingReady || SystemClock.uptimeMillis() - lastVoice <= 2000) return;
        lastVoice = SystemClock.uptimeMillis();
        speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "cue");
    }

    /**
     * Builds the analysis document for a completed swing: measurement, body metrics, every frame's
     * landmarks, the address setup and coaching advice. select, replay, phasePoints and
     * comparePrevious read its frames and measurement fields.
     */
    private JSONObject serialize(SwingEngine.Result r, String id, long startMs, int width, int height) throws Exception {
        // The cue set below overwrites the engine's cue.
        JSONObject m = new JSONObject()
                .put("id", id).put("captured_at", Instant.now().toString())
                .put("backswing_ms", r.backswingMs()).put("return_ms", r.returnMs())
                .put("confidence", r.confidence())
                .put("lead_elbow_deg", Double.isFinite(r.leadElbowAtTop()) ? r.leadElbowAtTop() : JSONObject.NULL)
                .put("cue", r.cue()).put("view", "face_on")
                .put("handedness", captureLeft ? "left" : "right")
                .put("algorithm", "body-v0.3").put("club", captureClub)
                .put("body_metrics", new JSONObject(BodyMetrics.measure(r, captureLeft)));
        // Timing history for PracticeCoach: this swing counts only at confidence 0.8 or above.
        // Earlier sessions are added until there are 20 timings in total, skipping partial
        // analyses, mismatched setups and unreadable files.
        List<PracticeCoach.Timing> comparable = new ArrayList<>();
        if (r.confidence() >= 0.8) comparable.add(new PracticeCoach.Timing(
                r.backswingMs(), r.returnMs()));
        for (LocalSessions.Session previous : sessions.list()) {
            if (comparable.size() >= 20) break;
            if (!previous.analysis().isFile()) continue;
            try {
                JSONObject prior = new JSONObject(new String(
                        Files.readAllBytes(previous.analysis().toPath()), StandardCharsets.UTF_8));
                if ("partial".equals(prior.optString("analysis_status"))) continue;
                JSONObject old = prior.getJSONObject("measurement");
                // The negated comparison also rejects a missing confidence, because optDouble
                // returns NaN and NaN >= 0.8 is false.
                if (!matches(m, old) || !(old.optDouble("confidence") >= 0.8)) continue;
                comparable.add(new PracticeCoach.Timing(
                        old.getDouble("backswing_ms"), old.getDouble("return_ms")));
            } catch (Exception ignored) {}
        }
        PracticeCoach.Advice advice = PracticeCoach.advise(comparable,
                playerProfile.optString("experience", "unknown"),
                playerProfile.optString("goal", "consistency"));
        m.put("cue", advice.cue());
        JSONArray frames = new JSONArray();
        // An empty frame list throws here, and analyze then reports tracking as paused. Frame
        // times are stored relative to the first frame, so saved frames start at t = 0.
        long first = r.frames().get(0).time();
        for (SwingEngine.Frame f : r.frames()) {
            JSONArray p = new JSONArray();
            for (SwingEngine.Point point : f.points())
                p.put(new JSONArray().put(point.x()).put(point.y()).put(point.confidence()));
            frames.put(new JSONObject().put("t", f.time() - first).put("p", p));
        }
        JSONObject setup = new JSONObject();
        // Uses the address frame's pose. Indexes follow the pose landmark layout: 11/12 shoulders,
        // 13/14 elbows, 15/16 wrists. A right-handed golfer's lead arm is 11-13-15, and a
        // left-handed golfer's lead arm is the other side.
        if (engine.addressFrame != null) {
            SwingEngine.Frame f = engine.addressFrame;
            SwingEngine.Point[] p = f.points();
            setup.put("p", SavedVideoAnalyzer.points(p))
                    .put("video_time_ms", Math.max(0, f.time() - startMs))
                    .put("lead_elbow_deg", SwingEngine.angle(p[captureLeft ? 12 : 11],
                            p[captureLeft ? 14 : 13], p[captureLeft ? 16 : 15], f.aspect()))
                    .put("trail_elbow_deg", SwingEngine.angle(p[captureLeft ? 11 : 12],
                            p[captureLeft ? 13 : 14], p[captureLeft ? 15 : 16], f.aspect()))
                    .put("wrist_height_image_pct", (1 - (p[15].y() + p[16].y()) / 2) * 100)
                    .put("confidence", Arrays.stream(SwingEngine.JOINTS)
                            .mapToDouble(i -> p[i].confidence()).min().orElse(0));
        }
        // The offset is how far into the video the first analysed frame lies, clamped at 0. For
        // example, recording start 10 000 ms and first frame 11 250 ms give 1 250 ms.
        return new JSONObject().put("setup", setup)
                .put("measurement", m).put("frames", frames)
                .put("video_file", "video.mp4")
                .put("analysis_start_offset_ms", Math.max(0, first - startMs))
                .put("aspect", (double) width / height)
                .put("coaching", new JSONObject()
                        .put("evidence", advice.evidence())
                        .put("drill", advice.drill())
                        .put("samples", advice.samples()));
    }

    /**
     * Selects the first listed session. With no sessions it falls back to latest.json in app
     * storage, and any failure leaves nothing selected.
     */
    private void load() {
        try {
            if (sessions != null && !sessions.list().isEmpty()) {
                select(sessions.list().get(0));
                return;
            }
            try (FileInputStream in = openFileInput("latest.json")) {
                JSONObject j = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                measurement = j.getJSONObject("measurement"); savedFrames = j.getJSONArray("frames");
                showMetrics();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Clears the previous selection's data before reading, so a session without an analysis file
     * never shows stale results. If parsing throws, the caller receives the exception with the
     * fields already cleared.
     */
    private void select(LocalSessions.Session s) throws Exception {
        selected = s; measurement = null; savedFrames = null; localAnalysis = null;
        metrics.setText("Local video session • no completed analysis");
        if (s.analysis().isFile()) {
            JSONObject j = new JSONObject(new String(Files.readAllBytes(s.analysis().toPath()), StandardCharsets.UTF_8));
            ComparisonSetup.correct(s.video(), j);
            localAnalysis = j;
            measurement = j.getJSONObject("measurement");
            savedFrames = j.getJSONArray("frames");
            // Frames saved without an aspect are drawn at 0.75, the portrait 480 × 640 shape.
            overlay.aspect = (float) j.optDouble("aspect", 0.75);
            showMetrics();
        }
    }

    /**
     * Two measurements are comparable only when club, view, handedness and algorithm all match. A
     * key missing from both reads as an empty string and so counts as matching.
     */
    private static boolean matches(JSONObject a, JSONObject b) {
        String[] keys = {"club", "view", "handedness", "algorithm"};
        for (String key : keys) if (!a.optString(key).equals(b.optString(key))) return false;
        return true;
    }

    /**
     * Overwrites profile.json in private app storage with the current profile.
     */
    private void saveProfile() throws IOException {
        try (FileOutputStream out = openFileOutput("profile.json", MODE_PRIVATE)) {
            out.write(playerProfile.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void editProfile() {
        if (recording != null) { status.setText("Finish the recording before changing your profile."); return; }
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        Spinner level = new Spinner(this), goal = new Spinner(this);
        String[] levels = {"unknown", "getting_started", "developing", "experienced"}, goals = {"consistency", "contact", "distance", "accuracy"};
        level.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, levels));
        goal.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, goals));
        // A stored value outside the lists keeps the spinner on its first entry.
        for (int i = 0; i < levels.length; i++) if (levels[i].equals(playerProfile.optString("experience"))) level.setSelection(i);
        for (int i = 0; i < goals.length; i++) if (goals[i].equals(playerProfile.optString("goal"))) goal.setSelection(i);
        EditText handicap = new EditText(this); handicap.setHint("Handicap (optional, -10 to 54)");
        handicap.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // isNull is true for both a missing key and an explicit null, so the field starts blank in
        // either case.
        if (!playerProfile.isNull("handicap")) handicap.setText(playerProfile.optString("handicap"));
        form.addView(level); form.addView(goal); form.addView(handicap);
        new AlertDialog.Builder(this).setTitle("Your ability and practice goal")
                .setMessage("No skill level is inferred. Saved locally; your chosen profile syncs when you next sync a measurement. Current drills use your own comparable timing, not an ideal professional pose.")
                .setView(form).setPositiveButton("Save", (d, w) -> {
                    try {
                        String h = handicap.getText().toString().trim();
                        // A blank field stores null. Text that does not parse throws, and so do
                        // NaN, infinities and values outside -10 to 54 inclusive (for example
                        // 54.5). The catch keeps the old profile and explains the range.
                        Double value = h.isEmpty() ? null : Double.valueOf(h);
                        if (value != null && (!Double.isFinite(value) || value < -10 || value > 54)) throw new IllegalArgumentException();
                        playerProfile = new JSONObject()
                                .put("experience", level.getSelectedItem().toString())
                                .put("goal", goal.getSelectedItem().toString())
                                .put("handicap", value == null ? JSONObject.NULL : value);
                        saveProfile(); status.setText("Player profile saved locally.");
                    } catch (Exception e) {
                        status.setText("Profile not saved. Handicap must be blank or between -10 and 54.");
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    private void showAnalysis() {
        // Without a local analysis, the user is offered re-analysis instead of recommendations.
        if (localAnalysis == null) { analysisRequired("Practice recommendations"); return; }
        new AlertDialog.Builder(this)
                .setTitle("Your swing review")
                .setMessage(PhasePractice.describe(localAnalysis))
                .setPositiveButton("Watch my swing", (d, w) -> playVideo())
                .setNegativeButton("Done", null).show();
    }

    private void analysisRequired(String action) {
        new AlertDialog.Builder(this)
                .setTitle(action)
                .setMessage("This recording has no saved body analysis yet. Re-analyse this saved clip to recover supported phases. Your video stays unchanged. A recovered partial result can be reviewed, but does not establish a technique fault.")
                .setPositiveButton("Re-analyse", (d, w) -> chooseReanalysis())
                .setNegativeButton("Close", null).show();
    }

    private void showAnalysisEvidence() {
        new AlertDialog.Builder(this)
                .setTitle("What I can tell so far")
                .setMessage(PhaseReport.describe(localAnalysis))
                .setPositiveButton("Watch my swing", (d, w) -> playVideo())
                .setNegativeButton("Done", null).show();
    }

    /**
     * Lists body_metrics keys with underscores turned into spaces and values to one decimal in UK
     * format. A non-numeric value prints as NaN, and key order is whatever the JSON object
     * iterates.
     */
    private void showAdvancedMeasurements() {
        if (measurement == null) {
            status.setText("This session has video but no completed analysis.");
            return;
        }
        StringBuilder text = new StringBuilder("What the app could observe in this swing");
        text.append("\n\n").append(PhaseReport.advanced(localAnalysis));
        // Coaching text appears only when the analysis has a coaching block, which serialize
        // writes for live captures.
        if (localAnalysis != null && localAnalysis.has("coaching")) {
            JSONObject c = localAnalysis.optJSONObject("coaching");
            text.append("\n\nEvidence: ").append(c.optString("evidence"))
                    .append("\n\nPractice: ").append(c.optString("drill"));
        }
        JSONObject values = measurement.optJSONObject("body_metrics");
        if (values != null) {
            text.append("\n\nProjected 2D measurements:\n");
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                text.append(key.replace('_', ' ')).append(": ")
                        .append(String.format(Locale.UK, "%.1f", values.optDouble(key)))
                        .append('\n');
            }
        }
        text.append("\nHip/shoulder axial rotation and rotation sequencing: unavailable. Projected tilt is not rotation. Club/ball tracking: unavailable. Professional video comparison is available separately for matching right-handed iron/driver swings. No coach review has been applied.");
        new AlertDialog.Builder(this)
                .setTitle("Advanced measurements")
                .setMessage(text.toString())
                .setPositiveButton("OK", null).show();
    }

    /**
     * Finds the first session listed after the selected one whose measurement matches it. Both
     * skeletons are shown side by side, driven by one seek bar over the three body phases.
     */
    private void comparePrevious() {
        if (selected == null || measurement == null || savedFrames == null) {
            analysisRequired("Compare with previous swing");
            return;
        }
        try {
            JSONObject other = null;
            boolean passed = false;
            for (LocalSessions.Session session : sessions.list()) {
                // Sessions before the selected one in the list are skipped, and passed flips once
                // the selected id is reached. A candidate file that fails to parse aborts the
                // whole comparison through the catch.
                if (session.id().equals(selected.id())) { passed = true; continue; }
                if (!passed || !session.analysis().isFile()) continue;
                JSONObject candidate = new JSONObject(new String(
                        Files.readAllBytes(session.analysis().toPath()), StandardCharsets.UTF_8));
                if (matches(measurement, candidate.getJSONObject("measurement"))) {
                    other = candidate; break;
                }
            }
            if (other == null) {
                status.setText("No earlier swing with the same club, view, handedness and analysis version.");
                return;
            }
            // Setting replaying hides the live readout behind the comparison and, through the
            // generation bump, stops any running skeleton replay. Dismissing the dialog clears
            // replaying.
            replaying = true; replayGeneration++;
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView label = new TextView(this);
            label.setText("Selected / previous • neither is automatically your best\nScrub estimated body phases, not ball impact");
            layout.addView(label);
            LinearLayout row = new LinearLayout(this);
            Skeleton a = new Skeleton(); Skeleton b = new Skeleton();
            a.aspect = overlay.aspect; b.aspect = (float) other.optDouble("aspect", 0.75);
            row.addView(a, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            layout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            SeekBar seek = new SeekBar(this); seek.setMax(1000); layout.addView(seek);
            JSONArray framesA = savedFrames, framesB = other.getJSONArray("frames");
            JSONObject measurementA = measurement, measurementB = other.getJSONObject("measurement");
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar v, int progress, boolean user) {
                    try {
                        a.points = phasePoints(framesA, measurementA, progress);
                        b.points = phasePoints(framesB, measurementB, progress);
                        a.setContentDescription("Selected swing skeleton");
                        b.setContentDescription("Previous swing skeleton");
                        String[] phases = {"Backswing to top", "Top to wrist return", "Wrist return to follow-through"};
                        // progress × 3 / 1001 maps 0–1000 to a label index: 333 gives 0, 334 gives
                        // 1, and 1000 gives 2.
                        label.setText("Selected / previous swing\n" + phases[Math.min(2, progress * 3 / 1001)]
                                + "\nBody phases, not ball impact");
                        a.invalidate(); b.invalidate();
                    } catch (Exception ignored) {}
                }
                @Override public void onStartTrackingTouch(SeekBar v) {}
                @Override public void onStopTrackingTouch(SeekBar v) {}
            });
            Dialog dialog = new Dialog(this); dialog.setContentView(layout);
            dialog.setOnDismissListener(d -> replaying = false); dialog.show();
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().heightPixels * 0.85));
            // Moving from 0 to 1 fires the listener, so both skeletons are drawn before the user
            // touches the bar.
            seek.setProgress(1);
        } catch (Exception e) { status.setText("Unable to compare these local sessions."); }
    }

    /**
     * Maps seek progress to a time inside one of three spans (0 → backswing end → return end →
     * last frame) and returns the saved frame nearest that time. For example, backswing 800,
     * return 300, progress 500: pos 1.5, phase 1, target 800 + 300 × 0.5 = 950 ms.
     */
    private SwingEngine.Point[] phasePoints(JSONArray frames, JSONObject m, int progress) throws Exception {
        long end = frames.getJSONObject(frames.length() - 1).getLong("t");
        long[] times = {0, m.getLong("backswing_ms"),
                m.getLong("backswing_ms") + m.getLong("return_ms"), end};
        // Phase is capped at 2, so progress 1000 (pos 3) still interpolates within the last span
        // and reaches the final frame time.
        double pos = progress / 1000.0 * 3; int phase = Math.min(2, (int) pos);
        long target = (long) (times[phase] + (times[phase + 1] - times[phase]) * (pos - phase));
        JSONObject closest = frames.getJSONObject(0);
        for (int i = 1; i < frames.length(); i++) {
            JSONObject f = frames.getJSONObject(i);
            // Strictly-less comparison keeps the earlier frame when two are equally close to the
            // target.
            if (Math.abs(f.getLong("t") - target) < Math.abs(closest.getLong("t") - target)) closest = f;
        }
        JSONArray points = closest.getJSONArray("p");
        SwingEngine.Point[] out = new SwingEngine.Point[points.length()];
        for (int i = 0; i < out.length; i++) {
            JSONArray p = points.getJSONArray(i);
            out[i] = new SwingEngine.Point((float) p.getDouble(0), (float) p.getDouble(1), (float) p.getDouble(2));
        }
        return out;
    }

    private void history() {
        // Opening history stops any skeleton replay before the recording check.
        replaying = false; replayGeneration++;
        if (recording != null) { status.setText("Stop recording before opening history."); return; }
        if (sessions == null) return;
        List<LocalSessions.Session> list = sessions.list();
        if (list.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("History is empty")
                    .setMessage("Deleted sessions are in Menu → Recently deleted.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        String[] labels = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // A session whose label cannot be read is listed by its id.
            try { labels[i] = sessions.label(list.get(i)); }
            catch (IOException e) { labels[i] = list.get(i).id(); }
        }
        new AlertDialog.Builder(this).setTitle("Sessions stored only on this phone")
                .setItems(labels, (d, i) -> {
                    try {
                        select(list.get(i));
                        chooseReplay();
                    } catch (Exception e) {
                        status.setText("Unable to read this session.");
                    }
                }).show();
    }

    /**
     * Lists every review action for the selected session; each entry checks its own data
     * requirements.
     */
    private void chooseReplay() {
        if (recording != null) return;
        new AlertDialog.Builder(this)
                .setTitle(selectedSessionLabel())
                .setItems(new String[]{
                        "Play recorded video", "Play associated skeleton",
                        "Your practice recommendations", "Compare phases with previous swing",
                        "Compare with professional video", "Reference sources",
                        "Automatically isolate swing", "Green reference / red actual overlay",
                        "Inspect frames / adjust trim", "Advanced measurements", "Re-analyse saved swing",
                        "Delete this session"}, (d, i) -> {
                    // Indexes follow the item array. Index 5, reference sources, is handled by the
                    // final else.
                    if (i == 0) playVideo();
                    else if (i == 1) replay();
                    else if (i == 2) showAnalysis();
                    else if (i == 3) comparePrevious();
                    else if (i == 4) {
                        try {
                            // return leaves only this click handler. Without an analysis, the
                            // re-analysis offer is shown instead.
                            if (selected == null || localAnalysis == null) {
                                analysisRequired("Compare with professional video");
                                return;
                            }
                            ProfessionalComparison.show(this, selected.video(), localAnalysis);
                        } catch (Exception e) {
                            new AlertDialog.Builder(this)
                                    .setTitle("Comparison could not open")
                                    .setMessage("The local video or reference could not be opened. Your saved recording is unchanged.")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }
                    else if (i == 6) { if (selected != null) autoIsolate(selected); }
                    else if (i == 11) deleteSelectedSession();
                    else if (i == 10) chooseReanalysis();
                    else if (i == 9) showAdvancedMeasurements();
                    else if (i == 8) inspectFrames();
                    else if (i == 7) {
                        try {
                            if (localAnalysis == null) throw new IllegalStateException();
                            ReferenceOverlay.show(this, localAnalysis);
                        } catch (Exception e) {
                            status.setText("A completed swing analysis is needed for the reference overlay.");
                        }
                    }
                    else {
                        new AlertDialog.Builder(this)
                                .setTitle("Professional reference sources")
                                .setMessage(RoryReference.CREDIT + "\n\n" + RoryReference.SOURCE)
                                .setPositiveButton("OK", null).show();
                    }
                }).show();
    }

    /**
     * Plays the selected session's video in a full-window dialog with 0.25×, 0.5× and 1× buttons.
     * A missing or zero-length file counts as no video.
     */
    private void playVideo() {
        if (selected == null || !selected.video().isFile() || selected.video().length() == 0) {
            status.setText("No video available for this session (older skeleton-only captures have no video).");
            return;
        }
        replaying = true; replayGeneration++;
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        VideoView video = new VideoView(this);
        layout.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        TextView note = new TextView(this);
        note.setText("Playback speed • slowing playback adds no captured detail");
        layout.addView(note);
        LinearLayout speeds = new LinearLayout(this);
        layout.addView(speeds);
        // A one-element array lets the button lambdas see the MediaPlayer once onPrepared supplies
        // it. Speed clicks before preparation do nothing.
        MediaPlayer[] player = new MediaPlayer[]{null};
        for (float speed : new float[]{0.25f, 0.5f, 1f}) {
            Button s = new Button(this); s.setText(speed + "×");
            speeds.addView(s, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            s.setOnClickListener(vv -> {
                if (player[0] != null) {
                    try {
                        // Devices that reject a playback speed throw here, and the note reports it
                        // instead of closing the player.
                        player[0].setPlaybackParams(player[0].getPlaybackParams().setSpeed(speed));
                        video.start();
                    } catch (Exception e) {
                        note.setText("This device could not use that playback speed.");
                    }
                }
            });
        }
        video.setVideoPath(selected.video().getAbsolutePath());
        MediaController controls = new MediaController(this);
        controls.setAnchorView(video); video.setMediaController(controls);
        videoDialog = new Dialog(this); videoDialog.setContentView(layout);
        // Dismissing releases playback and clears replaying, so live analysis and the overlay
        // readout resume. onPause also dismisses it.
        videoDialog.setOnDismissListener(d -> {
            player[0] = null; video.stopPlayback(); replaying = false;
        });
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own.
        video.setOnErrorListener((mp, what, extra) -> {
            status.setText("This interrupted video could not be played. Original file retained.");
            videoDialog.dismiss();
            return true;
        });
        videoDialog.show(); videoDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        video.setOnPreparedListener(mp -> { player[0] = mp; video.start(); controls.show(0); });
    }

    private String selectedSessionLabel() {
        try {
            return selected == null ? "Select a session from History" : sessions.label(selected);
        } catch (Exception e) {
            return "Selected local session";
        }
    }

    /**
     * Asks for confirmation, then moves the selected session to Recently deleted.
     */
    private void deleteSelectedSession() {
        if (selected == null || processing || recording != null) return;
        // The session is captured now so the trash action affects the one confirmed, even if the
        // selection changes before the button is tapped.
        LocalSessions.Session target = selected;
        new AlertDialog.Builder(this)
                .setTitle("Delete this session?")
                .setMessage(selectedSessionLabel()
                        + "\n\nOnly this session's video and local results will move to Recently deleted. Other originals or trimmed copies and synced web history will not be deleted. You can restore it from Menu, or permanently delete it there to free storage.")
                .setPositiveButton("Move to Recently deleted", (d, w) -> {
                    try {
                        sessions.trash(target);
                        replaying = false; replayGeneration++;
                        overlay.points = null; overlay.invalidate();
                        // All selection state is cleared because it referred to the trashed
                        // session. History then reopens for choosing another.
                        selected = null; measurement = null; localAnalysis = null;
                        savedFrames = null;
                        metrics.setText("Session moved to Recently deleted.");
                        status.setText("Session moved to Recently deleted. Choose another recording from History.");
                        history();
                    } catch (Exception e) {
                        status.setText("Could not move this session. Check local history before trying again.");
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Lists trashed sessions. Each can be restored or, after a second confirmation, permanently
     * deleted.
     */
    private void recentlyDeleted() {
        if (sessions == null) return;
        List<LocalSessions.Session> deleted = sessions.trashed();
        if (deleted.isEmpty()) {
            status.setText("Recently deleted is empty.");
            return;
        }
        String[] labels = new String[deleted.size()];
        for (int i = 0; i < labels.length; i++) {
            try { labels[i] = sessions.label(deleted.get(i)); }
            catch (Exception e) { labels[i] = "Saved session"; }
        }
        new AlertDialog.Builder(this)
                .setTitle("Recently deleted — stored on this phone")
                .setItems(labels, (d, i) -> {
                    LocalSessions.Session target = deleted.get(i);
                    new AlertDialog.Builder(this)
                            .setTitle("Recover this session?")
                            .setMessage("Restore returns this video and its local results to history. Synced web history is separate.")
                            .setPositiveButton("Restore", (a, b) -> {
                                try {
                                    // The restored session returned by restore becomes the
                                    // selection, loading its analysis if present.
                                    select(sessions.restore(target));
                                    status.setText("Session restored to local history.");
                                } catch (Exception e) {
                                    status.setText("Could not restore the session. Its recovery copy is still on this phone.");
                                }
                            })
                            .setNeutralButton("Delete permanently", (a, b) ->
                                    new AlertDialog.Builder(this)
                                            .setTitle("Permanently delete this local session?")
                                            .setMessage("This removes this session's video, tracking and local results from this phone and cannot be undone. Other sessions and synced web history remain.")
                                            .setPositiveButton("Delete permanently", (c, f) -> {
                                                try {
                                                    sessions.purgeTrashed(target);
                                                    status.setText("Local session permanently deleted. Synced web history unchanged.");
                                                } catch (Exception e) {
                                                    status.setText("Deletion did not finish. Check Recently deleted.");
                                                }
                                            })
                                            .setNegativeButton("Keep", null).show())
                            .setNegativeButton("Cancel", null).show();
                }).show();
    }

    private void chooseReanalysis() {
        if (selected == null || processing || recording != null) return;
        new AlertDialog.Builder(this)
                .setTitle("Re-analyse saved swing")
                .setMessage("Your video and current result stay safe. Re-analyse uses saved tracking where available. Read video again refreshes the tracking too and takes longer. Neither option makes another trimmed copy.")
                .setPositiveButton("Re-analyse", (d, w) -> reanalyzeSaved(false))
                .setNeutralButton("Read video again", (d, w) -> reanalyzeSaved(true))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Re-runs saved-video analysis on the worker thread and replaces the stored analysis only when
     * ReanalysisPolicy returns a replacement. true also asks SavedVideoAnalyzer to refresh the
     * tracking.
     */
    private void reanalyzeSaved(boolean refreshTracking) {
        if (selected == null || processing || recording != null) return;
        LocalSessions.Session source = selected;
        // The current analysis is captured on the main thread before work starts, so a later
        // selection change cannot alter what the policy compares against.
        JSONObject previous = localAnalysis;
        setProcessing(true);
        status.setText("Re-analysing your saved swing. Previous result kept until this succeeds.");
        worker.execute(() -> {
            try {
                JSONObject capture = new JSONObject();
                File captureFile = new File(source.directory(), "capture.json");
                if (captureFile.isFile()) {
                    capture = new JSONObject(new String(Files.readAllBytes(captureFile.toPath()),
                            StandardCharsets.UTF_8));
                } else if (previous != null && previous.optJSONObject("capture") != null) {
                    // Copying through toString gives an independent object, so the fields added
                    // below never change the previous analysis.
                    capture = new JSONObject(previous.getJSONObject("capture").toString());
                }
                // Fill setup fields missing from the capture file with those of the previous measurement.
                if (previous != null && previous.optJSONObject("measurement") != null) {
                    JSONObject m = previous.getJSONObject("measurement");
                    for (String key : new String[]{"view", "handedness", "club", "captured_at"}) {
                        if (!capture.has(key) && m.has(key)) capture.put(key, m.get(key));
                    }
                }
                // View, handedness and club must come from the capture file or the previous
                // measurement. Without them the analysis cannot be configured, and the catch keeps
                // everything unchanged.
                if (!capture.has("view") || !capture.has("handedness") || !capture.has("club")) {
                    throw new IllegalStateException("Capture setup is missing");
                }
                SavedVideoAnalyzer.Report report = SavedVideoAnalyzer.analyze(
                        getApplicationContext(), source.video(), capture,
                        percent -> main.post(() -> {
                            if (!closed) status.setText("Re-analysing saved swing: "
                                    + percent + "% • video and previous result safe");
                        }), refreshTracking);
                // Only the first swing in the report is considered.
                JSONObject candidate = report.swings().isEmpty() ? null
                        : report.swings().get(0);
                JSONObject replacement = ReanalysisPolicy.replacement(previous, candidate);
                if (replacement == null) {
                    main.post(() -> {
                        if (closed) return;
                        setProcessing(false);
                        new AlertDialog.Builder(this)
                                .setTitle("No supported result found")
                                .setMessage("The saved tracking did not produce a supported swing sequence. Your video and previous result are unchanged. Read video again can test fresh tracking on this same recording.")
                                .setPositiveButton("Read video again", (d, w) -> reanalyzeSaved(true))
                                .setNegativeButton("Close", null).show();
                    });
                    return;
                }
                // The old analysis is copied to analysis.previous.json before it is overwritten,
                // so the prior result survives even if the new one is worse.
                if (source.analysis().isFile()) {
                    Files.copy(source.analysis().toPath(),
                            new File(source.directory(), "analysis.previous.json").toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                sessions.analyzed(source, replacement.toString(),
                        replacement.optString("analysis_status", "complete"));
                sessions.finalized(source, true,
                        "Re-analysed existing saved video; previous analysis backed up locally");
                main.post(() -> {
                    if (closed) return;
                    setProcessing(false);
                    // Selecting again reloads the new analysis from disk before showing it, so the
                    // screen reflects what was actually stored.
                    try { select(source); status.setText("Saved swing re-analysed. Your original video and previous result are kept."); showAnalysis(); }
                    catch (Exception e) { status.setText("Analysis saved. Reopen this swing from history."); }
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (closed) return;
                    setProcessing(false);
                    status.setText("Could not re-analyse this swing. Your video and previous result are kept.");
                });
            }
        });
    }

    /**
     * Opens frame review on the selected video and exports the chosen range as a new trimmed
     * session, passing the current analysis as evidence.
     */
    private void inspectFrames() {
        if (selected == null || processing || recording != null) return;
        LocalSessions.Session source = selected;
        JSONObject evidence = localAnalysis;
        LocalFrameReview.show(this, source.video(), range -> {
            setProcessing(true);
            status.setText("Saving your selected frames as a new clip…");
            try {
                trimJob = LocalTrimExporter.start(getApplicationContext(), sessions,
                        source, evidence, range, new LocalTrimExporter.Callback() {
                    @Override public void completed(LocalSessions.Session copy) {
                        // After the activity is destroyed, neither exporter callback touches
                        // views, and processing is left as it was.
                        if (closed) return;
                        setProcessing(false);
                        try {
                            select(copy);
                            status.setText("Adjusted clip saved. Original retained. Measurements are retained only if their full evidence remains inside this clip.");
                        } catch (Exception e) { status.setText("Clip saved; reopen it from history."); }
                    }
                    @Override public void failed(String message) {
                        if (!closed) {
                            setProcessing(false);
                            status.setText(message);
                        }
                    }
                });
            } catch (Exception e) {
                setProcessing(false);
                status.setText("Could not save adjusted clip. Original retained.");
            }
        });
    }

    /**
     * Keeps processing, the Record button, Review swing and sync in step. Every background job
     * calls it with true at start and false on each exit path.
     */
    private void setProcessing(boolean value) {
        processing = value;
        updateRecordControl();
        replay.setEnabled(!value); sync.setEnabled(!value);
    }

    /**
     * Locates swing windows in a finished recording on the worker thread, then hands them to
     * exportLocated. A recording whose metadata kind is trim is not processed again.
     */
    private void autoIsolate(LocalSessions.Session source) {
        if (processing || recording != null) return;
        try {
            if ("trim".equals(sessions.metadata(source).getProperty("kind"))) {
                status.setText("This is already a swing clip. Original remains in history.");
                return;
            }
        } catch (Exception e) {
            status.setText("Could not read original session.");
            return;
        }
        setProcessing(true);
        status.setText("Finding swing… Original kept unchanged.");
        worker.execute(() -> {
            try {
                JSONObject capture = new JSONObject();
                File file = new File(source.directory(), "capture.json");
                if (file.isFile()) capture = new JSONObject(new String(
                        Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // The capture time from session metadata overrides any captured_at in capture.json
                // before the settings go to the pipeline.
                capture.put("captured_at", sessions.metadata(source).getProperty("created_at"));
                JSONObject settings = capture;
                LocalSwingPipeline.Plan plan = LocalSwingPipeline.find(
                        getApplicationContext(), source.video(), settings,
                        percent -> main.post(() -> {
                            if (!closed) status.setText("Finding swing: " + percent + "% • original safe");
                        }));
                main.post(() -> {
                    if (closed) return;
                    // With no windows found, processing ends here and the full recording stays as
                    // it is.
                    if (plan.windows().isEmpty()) {
                        setProcessing(false);
                        status.setText("Could not locate a supported swing window. Full original retained.");
                        return;
                    }
                    exportLocated(source, settings, plan, 0, new JSONArray());
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (!closed) {
                        setProcessing(false);
                        status.setText("Could not locate the swing. Original recording is unchanged.");
                    }
                });
            }
        });
    }

    // Exports the located swing windows one after another, analysing each saved clip before the next.
    private void exportLocated(LocalSessions.Session source, JSONObject capture,
                               LocalSwingPipeline.Plan plan, int index, JSONArray saved) {
        // Each step exports one window. When the export completes, analysis runs on the worker
        // thread, and the next step is posted with index + 1, so clips are produced strictly one
        // at a time and processing stays true throughout. An export failure ends the chain,
        // skipping the remaining windows.
        if (closed) return;
        if (index >= plan.windows().size()) {
            try {
                // After the last window, automatic-trims.json lists each clip's session id and its
                // start and end in the source. A failed write is ignored because the clips already
                // exist.
                Files.write(new File(source.directory(), "automatic-trims.json").toPath(),
                        saved.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
            setProcessing(false);
            status.setText(saved.length() + " swing clip(s) saved. Original retained. Tap Review swing; unavailable measurements do not remove your clip.");
            return;
        }
        SwingWindowLocator.Window window = plan.windows().get(index);
        status.setText("Saving swing clip " + (index + 1) + " of " + plan.windows().size() + "…");
        try {
            // Automatic clips pass no evidence, because each one is analysed from its own video
            // below.
            trimJob = LocalTrimExporter.start(getApplicationContext(), sessions, source, null,
                    window.range(), new LocalTrimExporter.Callback() {
                @Override public void completed(LocalSessions.Session copy) {
                    if (closed) return;
                    try {
                        select(copy);
                        saved.put(new JSONObject()
                                .put("session", copy.id())
                                .put("source_start_ms", window.range().start())
                                .put("source_end_ms", window.range().end()));
                    } catch (Exception ignored) {}
                    status.setText("Swing clip saved. Analysing swing…");
                    worker.execute(() -> {
                        try {
                            LocalSwingPipeline.prepareSavedCopy(plan, window, copy, capture);
                            SavedVideoAnalyzer.Report report = SavedVideoAnalyzer.analyze(
                                    getApplicationContext(), copy.video(), capture,
                                    percent -> main.post(() -> {
                                        if (!closed) status.setText(
                                                "Swing clip saved. Analysing swing: "
                                                        + percent + "%");
                                    }));
                            // The report's observations are saved even when no swing was found.
                            Files.write(new File(copy.directory(), "view-observations.json").toPath(),
                                    report.observations().toString()
                                            .getBytes(StandardCharsets.UTF_8));
                            // Only the first swing is stored. Without one, the clip is still
                            // finalized as saved.
                            if (!report.swings().isEmpty()) {
                                sessions.analyzed(copy, report.swings().get(0).toString(),
                                        report.swings().get(0).optString(
                                                "analysis_status", "complete"));
                            }
                            sessions.finalized(copy, true,
                                    "Swing clip saved before detailed analysis; original retained");
                        } catch (Exception detailed) {
                            // Any analysis failure still finalizes the clip as saved, so a clip is
                            // kept even when its measurements are not.
                            try {
                                sessions.finalized(copy, true,
                                        "Swing clip saved; detailed analysis unavailable");
                            } catch (Exception ignored) {}
                        }
                        main.post(() -> {
                            if (closed) return;
                            // Selecting again loads whatever analysis was just stored before
                            // moving to the next window.
                            try { select(copy); } catch (Exception ignored) {}
                            exportLocated(source, capture, plan, index + 1, saved);
                        });
                    });
                }
                @Override public void failed(String message) {
                    if (!closed) {
                        setProcessing(false);
                        status.setText(message);
                    }
                }
            });
        } catch (Exception e) {
            setProcessing(false);
            status.setText("Could not save swing clip. Original recording is safe.");
        }
    }

    private void showMetrics() {
        if (measurement == null) return;
        // Partial analyses get their own message so the user knows only phases, not a full result,
        // were recovered.
        metrics.setText(localAnalysis != null
                && "partial".equals(localAnalysis.optString("analysis_status"))
                ? "Your swing phases are saved. Open Review swing."
                : "Your swing is ready. Open Review swing.");
    }

    /**
     * Replays the selected session's saved skeleton frames on the main thread, spacing them by
     * their recorded time gaps.
     */
    private void replay() {
        if (savedFrames == null) {
            status.setText("No complete body analysis for this session. Its video can still be replayed.");
            return;
        }
        // The captured generation lets a newer replay, video or recording cancel this chain: the
        // next queued run sees a different replayGeneration and exits.
        replaying = true; int generation = ++replayGeneration; replayIndex = 0;
        status.setText("Selected session’s local skeleton replay • video available separately");
        main.post(new Runnable() { public void run() {
            if (!replaying || closed || generation != replayGeneration || savedFrames == null) return;
            try {
                JSONObject f = savedFrames.getJSONObject(replayIndex);
                JSONArray arr = f.getJSONArray("p");
                SwingEngine.Point[] p = new SwingEngine.Point[arr.length()];
                for (int i = 0; i < p.length; i++) {
                    JSONArray a = arr.getJSONArray(i);
                    p[i] = new SwingEngine.Point((float) a.getDouble(0), (float) a.getDouble(1), (float) a.getDouble(2));
                }
                overlay.points = p; overlay.invalidate();
                long t = f.getLong("t"); replayIndex++;
                if (replayIndex < savedFrames.length())
                    main.postDelayed(this, Math.max(16, savedFrames.getJSONObject(replayIndex).getLong("t") - t));
                else status.setText("Replay complete. Tap Record swing for your next session.");
            } catch (Exception e) { replaying = false; }
        }});
    }

    /**
     * Partial analyses and sessions without a measurement are never synced. With a token already
     * held, it goes straight to upload; otherwise it asks for credentials and signs in on the
     * network thread.
     */
    private void login() {
        if (localAnalysis != null && "partial".equals(localAnalysis.optString("analysis_status"))) {
            status.setText("Partial body analysis stays local; no completed coaching measurement to sync.");
            return;
        }
        if (measurement == null) { status.setText("Capture a swing before syncing."); return; }
        if (!token.isEmpty()) { upload(); return; }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText email = new EditText(this); email.setHint("Email"); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = new EditText(this); password.setHint("Password"); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(email); form.addView(password);
        new AlertDialog.Builder(this).setTitle("Sign in to AI Golf Swing Analyzer")
                .setMessage("Only measurements, confidence, feedback and your chosen player profile sync. Create your account on the website first.")
                .setView(form).setPositiveButton("Sign in", (d, w) -> {
                    String em = email.getText().toString(), pw = password.getText().toString();
                    network.execute(() -> {
                        try {
                            // The token is stored before the profile request so request() sends it
                            // as the bearer header.
                            token = request("/api/login", new JSONObject().put("email", em).put("password", pw)).getString("token");
                            // An empty local profile is replaced by the server's and saved
                            // locally; otherwise the local profile is pushed. Upload runs only
                            // after both steps succeed.
                            if (playerProfile.length() == 0) {
                                playerProfile = request("/api/profile", null).getJSONObject("profile");
                                saveProfile();
                            } else request("/api/profile", playerProfile);
                            main.post(this::upload);
                        }
                        catch (Exception e) { main.post(() -> status.setText("Sign-in failed. Check credentials and internet connection.")); }
                    });
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Sends the profile, if any, then the selected measurement, on the network thread.
     */
    private void upload() {
        if (localAnalysis != null && "partial".equals(localAnalysis.optString("analysis_status"))) {
            status.setText("Partial analysis retained locally; not synced as a completed swing.");
            return;
        }
        // The measurement is captured on the main thread, so selecting another session before the
        // request runs does not change what is sent.
        JSONObject payload = measurement;
        network.execute(() -> {
            try {
                if (playerProfile.length() > 0) request("/api/profile", playerProfile);
                request("/api/swings", payload);
                main.post(() -> status.setText("Measurement synced. Video and skeleton remain on this phone."));
            } catch (Exception e) {
                // Any failure discards the token, so the next sync goes through sign-in again.
                token = "";
                main.post(() -> status.setText("Sync failed. Measurement remains on this phone; sign in to retry."));
            }
        });
    }

    /**
     * Sends a GET when body is null and a JSON POST otherwise, adding the bearer token once signed
     * in. The base can be overridden with the fairway.sync system property. A status of 400 or
     * above throws, a success body must be a JSON object, and the connection is closed in every
     * case.
     */
    private JSONObject request(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("fairway.sync", BASE) + path).openConnection();
        try {
            c.setConnectTimeout(15_000); c.setReadTimeout(15_000);
            c.setRequestMethod(body == null ? "GET" : "POST");
            c.setDoOutput(body != null); c.setRequestProperty("Content-Type", "application/json");
            if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() >= 400) throw new IOException("Request rejected");
            try (InputStream in = c.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
        } finally { c.disconnect(); }
    }

    @Override protected void onResume() {
        super.onResume();
        updateRecordControl();
        // The gravity sensor is registered only while resumed. Without one, roll stays NaN and the
        // overlay reports the sensor as unavailable.
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (sensor != null) sensorManager.registerListener(levelListener, sensor,
                    SensorManager.SENSOR_DELAY_UI);
        }
    }
    @Override protected void onPause() {
        super.onPause();
        if (sensorManager != null) sensorManager.unregisterListener(levelListener);
        // Pausing stops speech and replay, stops any recording so Finalize saves it, and closes
        // the video dialog.
        if (speech != null) speech.stop(); replaying = false;
        if (recording != null) stopRecording();
        if (videoDialog != null) videoDialog.dismiss();
    }
    @Override protected void onDestroy() {
        // closed is set first so callbacks still queued see it. pose.close() is queued behind any
        // running analysis, and shutdown lets queued tasks finish without accepting new ones.
        closed = true;
        worker.execute(() -> { if (pose != null) pose.close(); });
        worker.shutdown(); network.shutdown();
        if (speech != null) speech.shutdown();
        super.onDestroy();
    }

    /**
     * Draws either the live crosshair, level readout and tracked skeleton, or a saved skeleton on
     * an opaque background during replay. Landmark coordinates are normalised to the frame, then
     * fitted inside the view with the stored aspect.
     */
    private class Skeleton extends View {
        SwingEngine.Point[] points; float aspect = 0.75f; Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Skeleton() { super(MainActivity.this); }
        // Pose landmark pairs for shoulders, arms, torso and legs.
        private final int[][] edges = {{11,12},{11,13},{13,15},{12,14},{14,16},{11,23},{12,24},{23,24},{23,25},{25,27},{24,26},{26,28}};
        @Override protected void onDraw(Canvas c) {
            // The opaque fill during replay hides the camera preview underneath.
            super.onDraw(c); if (replaying) { c.drawColor(Color.rgb(12, 30, 26)); }
            if (!replaying) {
                pen.setColor(Color.argb(170, 255, 255, 255)); pen.setStrokeWidth(2);
                c.drawLine(getWidth() / 2f - 25, getHeight() / 2f, getWidth() / 2f + 25, getHeight() / 2f, pen);
                c.drawLine(getWidth() / 2f, getHeight() / 2f - 25, getWidth() / 2f, getHeight() / 2f + 25, pen);
                pen.setTextSize(25);
                c.drawText(Float.isFinite(cameraRoll)
                                ? String.format(Locale.UK,
                                "Roll %.0f° · tilt %.0f° · %s", cameraRoll, cameraTilt, viewMode)
                                : "Level sensor unavailable · " + viewMode,
                        12, 30, pen);
            }
            // Live tracking draws the skeleton only while analysing, so the last pose does not
            // linger after a recording ends.
            if (points == null || (!replaying && !analyzing)) return;
            pen.setColor(Color.WHITE); pen.setTextSize(25);
            c.drawText(replaying ? "SAVED SWING REPLAY" : "LIVE BODY TRACKING", 12, 62, pen);
            // Fit the frame's aspect ratio inside the view, centred.
            float w = getWidth(), h = w / aspect; if (h > getHeight()) { h = getHeight(); w = h * aspect; }
            // Example: a 1080 × 1920 view at aspect 0.75 gives w = 1080 and h = 1440, which fits,
            // so ox = 0 and oy = 240 centre the frame vertically.
            float ox = (getWidth() - w) / 2, oy = (getHeight() - h) / 2;
            pen.setColor(Color.rgb(160, 229, 187)); pen.setStrokeWidth(5);
            for (int[] e : edges) {
                SwingEngine.Point a = points[e[0]], b = points[e[1]];
                // A bone is drawn only when both end landmarks exceed 0.65 confidence, the same
                // threshold the landmarker uses for detection and tracking.
                if (a.confidence() > .65 && b.confidence() > .65)
                    c.drawLine(a.x()*w+ox, oy+a.y()*h, b.x()*w+ox, oy+b.y()*h, pen);
            }
            // When HeadTracking accepts the points, landmark 0 gets a circle. It is joined to the
            // shoulder midpoint only when TrackingQuality accepts both shoulders.
            if (HeadTracking.visible(points)) {
                SwingEngine.Point head = points[0];
                pen.setStyle(Paint.Style.STROKE);
                c.drawCircle(head.x()*w+ox, oy+head.y()*h, 14, pen);
                pen.setStyle(Paint.Style.FILL);
                if (TrackingQuality.visible(points,11,12)) {
                    c.drawLine(ox+head.x()*w, oy+head.y()*h,
                            ox+(points[11].x()+points[12].x())/2*w,
                            oy+(points[11].y()+points[12].y())/2*h, pen);
                }
            } else {
                pen.setColor(Color.WHITE);
                pen.setTextSize(25);
                c.drawText("Head tracking unavailable", 12, 94, pen);
                // The skeleton colour is restored after the white warning text, so the joint dots
                // below keep the green used for bones.
                pen.setColor(Color.rgb(160, 229, 187));
            }
            for (int i : SwingEngine.JOINTS) {
                SwingEngine.Point p = points[i];
                // Joints under the confidence threshold are skipped, so poorly tracked points
                // leave gaps instead of false positions.
                if (p.confidence() > .65) c.drawCircle(p.x()*w+ox, oy+p.y()*h, 6, pen);
            }
        }
    }
}

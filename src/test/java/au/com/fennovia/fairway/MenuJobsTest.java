/*
 * Tests of the main screen and the Menu, driven through AppDriver. Each test builds sessions,
 * profile files or preferences on disk, launches the app, then checks the status line, dialog
 * titles and items, or what was written back to disk. Menu positions as these tests use them are
 * camera setup 0, history 1, profile 2, sign-in 3 and recently deleted 4. The sign-in tests start
 * a local SyncServer and point the app at it through a system property before launch, and always
 * stop it in a finally block.
 */
package au.com.fennovia.fairway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

import sync.SyncServer;

/** Jobs 1 to 7: the main screen and the Menu. */
public class MenuJobsTest extends AppDriver {
    @Test
    public void startRecoversInterruptedAndSelectsNewest() throws Exception {
        // A session that is started but never finalized, which start-up is expected to mark
        // interrupted.
        LocalSessions.Session interrupted = sessions().create();
        sessions().started(interrupted, 1000);
        // Created after the interrupted one, so it is the newest finished session, and the Review
        // swing title must carry its label.
        LocalSessions.Session newest = swingSession("right");
        start();
        assertEquals("interrupted", sessions().metadata(interrupted).getProperty("state"));
        assertEquals("Camera stays on this phone. Select capture setup before recording.", status());
        assertEquals("Your swing is ready. Open Review swing.",
                text(activity.findViewById(android.R.id.content), 2).getText().toString());
        click(activity, "Review swing");
        assertEquals(sessions().label(newest), title(alert()));
    }

    @Test
    public void recordStaysDisabledWithoutCamera() throws Exception {
        // Camera permission is granted, but the emulated device offers no usable camera, so
        // capture setup fails and Record stays disabled.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start();
        // Camera setup reports its outcome asynchronously, so the test polls instead of checking
        // right after start.
        waitUntil(() -> status().startsWith("Camera/video combination unavailable"));
        Button record = views(activity.getWindow().getDecorView(), Button.class).stream()
                .filter(b -> b.getText().toString().equals("Record")).findFirst().orElseThrow();
        assertFalse(record.isEnabled());
        // Job 21: CaptureConfiguration.bind finds no back camera before binding anything.
        ProcessCameraProvider provider = ProcessCameraProvider.getInstance(app).get();
        assertThrows(IndexOutOfBoundsException.class, () -> CaptureConfiguration.bind(provider,
                activity, new Preview.Builder().build(), new ImageAnalysis.Builder().build()));
    }

    @Test
    public void cameraSetupStoresChoicesAndConfirmsAlignment() throws Exception {
        start();
        menu(0);
        AlertDialog form = alert();
        // The second entry in both spinners and the ticked check box come back as view
        // down_the_line, club_index 1 and left_handed true.
        views(form.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        views(form.getWindow().getDecorView(), Spinner.class).get(1).setSelection(1);
        views(form.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        // Choosing down-the-line opens a second confirmation dialog, and pressing its positive
        // button self-confirms alignment before the choices are saved.
        assertEquals("Down-the-line setup", title(alert()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("down_the_line · driver · alignment self-confirmed", status());
        // Activity-private preferences, read back under the keys the setup form writes.
        var preferences = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals("down_the_line", preferences.getString("view", null));
        assertEquals(1, preferences.getInt("club_index", 0));
        assertTrue(preferences.getBoolean("left_handed", false));
    }

    @Test
    public void historyListsNewestFirstAndOpensSessionMenu() throws Exception {
        LocalSessions.Session original = swingSession("right");
        // A trimmed copy covering 500 to 3000 ms, labelled in history as 0.50–3.00 s of the
        // original.
        LocalSessions.Session trim = sessions().createTrim(original, new TrimTimeline.Range(500, 3000));
        // A one-byte video gives the trim a file before it is finalized.
        Files.write(trim.video().toPath(), new byte[]{1});
        sessions().finalized(trim, true, "Trimmed");
        start();
        menu(1);
        CharSequence[] items = shadowOf(alert()).getItems();
        // Two entries, newest first: the trim is at 0 and the original at 1.
        assertEquals(2, items.length);
        assertTrue(items[0].toString().endsWith("\nTrimmed clip · 0.50–3.00 s of original"));
        assertTrue(items[1].toString().endsWith("\nOriginal recording"));
        choose(1);
        assertEquals(sessions().label(original), title(alert()));
        // The session menu has twelve entries, which the session menu tests reach by index up to
        // 11.
        assertEquals(12, shadowOf(alert()).getItems().length);
    }

    @Test
    public void emptyHistorySaysSo() {
        start();
        menu(1);
        assertEquals("History is empty", title(alert()));
    }

    @Test
    public void profileSavesAndRefusesBadHandicap() throws Exception {
        start();
        // 12.5 is accepted, 60 is above 54 and abc is not a number; each value goes through a
        // fresh profile dialog.
        for (String handicap : new String[]{"12.5", "60", "abc"}) {
            menu(2);
            views(alert().getWindow().getDecorView(), EditText.class).get(0).setText(handicap);
            press(AlertDialog.BUTTON_POSITIVE);
            if (handicap.equals("12.5")) assertEquals("Player profile saved locally.", status());
            else assertEquals("Profile not saved. Handicap must be blank or between -10 and 54.", status());
        }
        // After the two refusals the file still holds 12.5, so refused input never replaces a
        // saved profile.
        JSONObject saved = new JSONObject(Files.readString(new File(files, "profile.json").toPath()));
        assertEquals(12.5, saved.getDouble("handicap"), 0);
    }

    private SyncServer signIn(String password) throws Exception {
        // Port 0 lets the server pick a free port, and the second argument is the email:password
        // pair it accepts, against which signIn compares the password.
        SyncServer server = new SyncServer(0, "golfer@example.com:secret");
        // Set before start() so the app finds the local server when it syncs.
        System.setProperty("fairway.sync", "http://127.0.0.1:" + server.port());
        start();
        menu(3);
        var fields = views(alert().getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("golfer@example.com");
        fields.get(1).setText(password);
        press(AlertDialog.BUTTON_POSITIVE);
        return server;
    }

    @Test
    public void signInPushesProfileAndUploadsMeasurement() throws Exception {
        swingSession("right");
        // A phone profile with one field, so sign-in has something to push.
        Files.write(new File(files, "profile.json").toPath(),
                "{\"experience\":\"developing\"}".getBytes(StandardCharsets.UTF_8));
        SyncServer server = signIn("secret");
        try {
            waitUntil(() -> status().startsWith("Measurement synced."));
            assertEquals("developing", new JSONObject(server.profile("golfer@example.com")).getString("experience"));
            assertEquals(1, server.swings("golfer@example.com").size());
            // The uploaded swing carries backswing_ms from the saved analysis.
            assertTrue(new JSONObject(server.swings("golfer@example.com").get(0)).has("backswing_ms"));
        } finally { server.stop(); }
    }

    @Test
    public void signInPullsProfileWhenPhoneHasNone() throws Exception {
        swingSession("right");
        SyncServer server = signIn("secret");
        try {
            waitUntil(() -> status().startsWith("Measurement synced."));
            // With no profile on the phone, the server's profile is pulled, and it is empty here,
            // so the file holds {}.
            assertEquals("{}", Files.readString(new File(files, "profile.json").toPath()));
        } finally { server.stop(); }
    }

    @Test
    public void wrongPasswordFailsSignIn() throws Exception {
        swingSession("right");
        SyncServer server = signIn("wrong");
        try {
            waitUntil(() -> status().startsWith("Sign-in failed"));
            // A failed sign-in uploads no swing.
            assertTrue(server.swings("golfer@example.com").isEmpty());
        } finally { server.stop(); }
    }

    @Test
    public void partialAnalysisStaysLocal() throws Exception {
        LocalSessions.Session session = swingSession("right");
        JSONObject analysis = new JSONObject(Files.readString(session.analysis().toPath()));
        // Re-saves the analysis with status partial, which sync must refuse to upload.
        sessions().analyzed(session, analysis.put("analysis_status", "partial").toString(), "partial");
        start();
        menu(3);
        assertEquals("Partial body analysis stays local; no completed coaching measurement to sync.", status());
    }

    @Test
    public void recentlyDeletedRestoresAndPurges() throws Exception {
        LocalSessions.Session kept = sessions().trash(swingSession("right"));
        LocalSessions.Session purged = sessions().trash(swingSession("right"));
        start();
        // The order of the trashed list is read at run time rather than assumed, so the test picks
        // the right entry to restore.
        int keptIndex = sessions().trashed().get(0).id().equals(kept.id()) ? 0 : 1;
        menu(4);
        choose(keptIndex);
        // The positive button restores the chosen session.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Session restored to local history.", status());
        assertTrue(new File(files, "sessions/" + kept.id() + "/session.properties").isFile());
        menu(4);
        // After the restore only the other session is left, at index 0; the neutral button asks
        // for permanent deletion and the next positive press confirms it.
        choose(0);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Permanently delete this local session?", title(alert()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Local session permanently deleted. Synced web history unchanged.", status());
        assertFalse(purged.directory().exists());
    }

    @Test
    public void recentlyDeletedWithoutStorageKeepsRunning() throws Exception {
        // A file where the sessions folder belongs makes local storage fail at start-up.
        assertTrue(new File(files, "sessions").createNewFile());
        // Start-up must survive the storage failure and report it.
        start();
        assertEquals("Local storage unavailable. Recording disabled.", status());
        menu(4);
        // The Recently deleted item then shows the Practice tools dialog, and the status line
        // stays unchanged.
        assertEquals("Practice tools", title(alert()));
        assertEquals("Local storage unavailable. Recording disabled.", status());
    }
}

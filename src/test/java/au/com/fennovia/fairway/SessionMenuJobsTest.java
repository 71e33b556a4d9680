/*
 * Tests of the session menu reached through Review swing on the newest session. Menu positions as
 * used here are replay 1, recommendations 2, compare previous 3, reference sources 5, overlay 7,
 * advanced measurements 9, re-analysis 10 and delete 11. Each test builds sessions with AppDriver,
 * starts the app, then checks dialogs, status text or the session folder on disk. Expected texts
 * are mostly built by calling the same report classes on the saved analysis.
 */
package au.com.fennovia.fairway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Session menu jobs that read saved analyses: 9 to 11, 13, 15, 17 to 19. */
public class SessionMenuJobsTest extends AppDriver {
    @Test
    public void skeletonReplayRunsToTheEnd() throws Exception {
        swingSession("right");
        start();
        review(1);
        assertEquals("Selected session’s local skeleton replay • video available separately", status());
        // Ten seconds of looper time runs the replay to its end without any real wait.
        advance(Duration.ofSeconds(10));
        assertEquals("Replay complete. Tap Record swing for your next session.", status());
    }

    @Test
    public void recommendationsDescribeCompleteAnalysis() throws Exception {
        LocalSessions.Session session = swingSession("right");
        start();
        review(2);
        assertEquals("Your swing review", title(alert()));
        // The dialog message must equal what PhasePractice.describe returns for the analysis file
        // on disk.
        assertEquals(PhasePractice.describe(new JSONObject(Files.readString(session.analysis().toPath()))),
                message(alert()));
        assertTrue(message(alert()).startsWith("What this swing shows"));
    }

    @Test
    public void recommendationsWithoutAnalysisOfferReanalysis() throws Exception {
        // The session is saved without analysis, so the dialog offers to re-analyse instead of
        // giving advice.
        session(null, Swing.frames(5000, 33), "right", false);
        start();
        review(2);
        assertEquals("Practice recommendations", title(alert()));
        assertEquals("Re-analyse", alert().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void comparePreviousShowsBothSkeletons() throws Exception {
        swingSession("right");
        // Two matching sessions, so the newest has a previous swing to compare with.
        swingSession("right");
        start();
        review(3);
        Dialog dialog = dialog();
        View root = dialog.findViewById(android.R.id.content);
        assertTrue(text(root, 0).getText().toString().startsWith("Selected / previous swing\nBackswing to top"));
        // Moving the slider to 500 changes the caption to a later phase.
        views(root, SeekBar.class).get(0).setProgress(500);
        assertTrue(text(root, 0).getText().toString().contains("Top to wrist return"));
        // Counts views described as swing skeletons; there must be one for each of the two swings.
        long described = views(root, View.class).stream().filter(v -> v.getContentDescription() != null
                && v.getContentDescription().toString().endsWith("swing skeleton")).count();
        assertEquals(2, described);
    }

    @Test
    public void comparePreviousWithoutMatchSaysSo() throws Exception {
        swingSession("left");
        // The newest swing is right-handed and the earlier one left-handed, so no match is found.
        swingSession("right");
        start();
        review(3);
        assertEquals("No earlier swing with the same club, view, handedness and analysis version.", status());
    }

    @Test
    public void referenceSourcesDialog() throws Exception {
        swingSession("right");
        start();
        review(5);
        assertEquals("Professional reference sources", title(alert()));
    }

    @Test
    public void overlayOffersSixPhases() throws Exception {
        swingSession("right");
        // The overlay needs the reference pose file under files/references.
        referencePose();
        start();
        review(7);
        List<Button> buttons = views(dialog().getWindow().getDecorView(), Button.class);
        assertEquals(List.of("Setup", "Backswing", "Top", "Downswing", "Impact", "Finish"),
                buttons.stream().map(b -> b.getText().toString()).toList());
        // Clicking Top only checks that choosing a phase does not fail.
        buttons.get(2).performClick();
    }

    @Test
    public void overlayRefusesLeftHandedAnalysis() throws Exception {
        swingSession("left");
        referencePose();
        start();
        review(7);
        assertEquals("No matching reference overlay", title(alert()));
    }

    @Test
    public void advancedMeasurementsShowPhasesMetricsAndHead() throws Exception {
        LocalSessions.Session session = swingSession("right");
        start();
        review(9);
        assertEquals("Advanced measurements", title(alert()));
        String text = message(alert());
        JSONObject analysis = new JSONObject(Files.readString(session.analysis().toPath()));
        // The advanced text is built from the analysis after ComparisonSetup.correct, so the
        // expected text applies the same correction first.
        ComparisonSetup.correct(session.video(), analysis);
        assertTrue(text.contains(PhaseReport.advanced(analysis)));
        assertTrue(text.contains("HEAD OBSERVATIONS"));
        assertTrue(text.contains("Projected 2D measurements:\nlead elbow top deg:"));
    }

    @Test
    public void reanalysisReplacesAndKeepsPrevious() throws Exception {
        LocalSessions.Session session = swingSession("right");
        // Kept to check that the old analysis is moved aside and the new one differs.
        String before = Files.readString(session.analysis().toPath());
        start();
        review(10);
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> status().startsWith("Saved swing re-analysed."));
        assertEquals(before, Files.readString(new File(session.directory(), "analysis.previous.json").toPath()));
        assertNotEquals(before, Files.readString(session.analysis().toPath()));
        // After re-analysis the app opens the review of the new result.
        assertEquals("Your swing review", title(alert()));
    }

    @Test
    public void reanalysisWithoutSwingKeepsResult() throws Exception {
        LocalSessions.Session session = swingSession("right");
        String before = Files.readString(session.analysis().toPath());
        List<SwingEngine.Frame> still = Swing.frames(1900, 33);
        // Replacing the pose cache with 1900 ms of frames leaves the re-analysis nothing to
        // detect.
        PrivatePoseCache.write(session.video(), still);
        start();
        review(10);
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> alert() != null && title(alert()).equals("No supported result found"));
        // A failed re-analysis leaves the saved analysis untouched and writes no backup file.
        assertEquals(before, Files.readString(session.analysis().toPath()));
        assertFalse(new File(session.directory(), "analysis.previous.json").exists());
        assertEquals("Read video again", alert().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void deleteMovesSessionToRecentlyDeleted() throws Exception {
        LocalSessions.Session session = swingSession("right");
        start();
        review(11);
        // Confirming deletion moves the session folder into the recently deleted list instead of
        // erasing it.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Session moved to Recently deleted. Choose another recording from History.", status());
        assertEquals(session.id(), sessions().trashed().get(0).id());
        assertFalse(session.directory().exists());
    }
}

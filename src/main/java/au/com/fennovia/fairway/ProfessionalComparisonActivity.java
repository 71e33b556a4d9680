/*
 * Hosts the comparison for one saved session: it resolves the session directory from the intent,
 * requires it to lie under the app's files directory, loads the video and analysis, and hands them
 * to ProfessionalComparison.render. Any failure shows an error dialog that finishes the activity.
 */
package au.com.fennovia.fairway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public final class ProfessionalComparisonActivity extends Activity {
    /**
     * Set by render and dismissed in onDestroy; position follows the seek bar and is saved across
     * recreation, and closing stops the dialog's dismiss listener from calling finish during
     * teardown.
     */
    Dialog comparison;
    int position = 0;
    boolean closing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity restores the last seek position, which render clamps to 0–1000.
        position = savedInstanceState == null ? 0
                : savedInstanceState.getInt("progress", 0);
        try {
            File directory = new File(getIntent().getStringExtra(
                    "session_directory")).getCanonicalFile();
            // Only sessions inside the app's private storage may be opened.
            if (!directory.toPath().startsWith(getFilesDir().getCanonicalFile()
                    .toPath())) throw new SecurityException("Nonlocal session");
            File video = new File(directory, "video.mp4");
            JSONObject analysis = new JSONObject(new String(Files.readAllBytes(
                    new File(directory, "analysis.json").toPath()),
                    StandardCharsets.UTF_8));
            ComparisonSetup.correct(video, analysis);
            ProfessionalComparison.render(this, video, analysis, position);
        } catch (Exception unavailable) {
            new AlertDialog.Builder(this).setTitle("Comparison unavailable")
                    .setMessage(
                            "The saved local video, analysis or private Rory reference could not be opened. "
                                    + "Private references are not included in the public download.")
                    .setPositiveButton("Back", (d, w) -> finish())
                    .setOnCancelListener(d -> finish()).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before dismissing so the dismiss listener sees that the activity is already being
        // torn down.
        closing = true;
        if (comparison != null) comparison.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("progress", position);
        super.onSaveInstanceState(outState);
    }
}

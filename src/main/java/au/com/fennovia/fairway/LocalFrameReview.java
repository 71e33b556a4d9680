/*
 * Shows a full-screen dialog that steps through a video one frame at a time, lets the user mark a
 * start and an end, and passes the chosen range to a callback. A single-thread executor owns the
 * MediaMetadataRetriever. It first builds a sorted list of video sample timestamps with
 * MediaExtractor and checks that list against the retriever's frame-count metadata, then decodes
 * each requested frame by index. The main thread owns the views and the displayed bitmap. An
 * AtomicInteger generation token lets stale decode results be dropped, and dismissal sets a closed
 * flag, releases the retriever on the decoder thread and shuts that thread down.
 */
package au.com.fennovia.fairway;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class LocalFrameReview {
    /**
     * Each call builds an independent review with its own decoder thread. save runs only after the
     * user taps save and TrimTimeline.Range accepts the bounds.
     */
    public static void show(
            Activity activity, File video, Consumer<TrimTimeline.Range> save
    ) {
        new Review(activity, video, save).open();
    }

    private LocalFrameReview() {
    }

    private static final class Review {
        final Activity activity;
        final File file;
        final Consumer<TrimTimeline.Range> save;
        /**
         * One thread runs retriever setup, every frame decode and the final close in submission
         * order, so the retriever is never used from two threads at once.
         */
        final ExecutorService decoder = Executors.newSingleThreadExecutor();
        final Handler ui = new Handler(Looper.getMainLooper());
        /**
         * Incremented by every request and by dismissal. A decode task keeps the value it was
         * given and checks it before decoding and again before display, so only the newest request
         * reaches the screen.
         */
        final AtomicInteger generation = new AtomicInteger();
        /**
         * Sample times in microseconds from MediaExtractor, filled on the decoder thread before
         * the UI is enabled. Position i must match the frame index passed to getFrameAtIndex.
         */
        final ArrayList<Long> times = new ArrayList<>();
        MediaMetadataRetriever retriever;
        Dialog dialog;
        ImageView image;
        TextView label;
        SeekBar seek;
        Button previous;
        Button next;
        Button start;
        Button end;
        Button export;
        /**
         * The bitmap currently set on the ImageView. It is replaced and recycled only on the main
         * thread.
         */
        Bitmap shown;
        /**
         * volatile because decoder tasks read it as well as main-thread code.
         */
        volatile boolean closed;
        int current;
        /**
         * Container duration in milliseconds from retriever metadata. It also becomes the end
         * bound when the last frame is chosen as the end.
         */
        long duration;
        /**
         * Trim bounds in milliseconds. startMs stays 0 until chosen, and endMs becomes the full
         * duration once loading succeeds.
         */
        long startMs;
        long endMs;

        Review(
                Activity activity,
                File file,
                Consumer<TrimTimeline.Range> save
        ) {
            this.activity = activity;
            this.file = file;
            this.save = save;
        }

        void open() {
            dialog = new Dialog(activity);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(16, 24, 16, 24);
            label = new TextView(activity);
            label.setText("Loading captured frames…");
            root.addView(label);

            image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            root.addView(image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            seek = new SeekBar(activity);
            seek.setEnabled(false);
            root.addView(seek);

            LinearLayout controls = new LinearLayout(activity);
            root.addView(controls);
            // request clamps its argument, so Previous on frame 0 and Next on the last frame leave
            // the index unchanged.
            previous = button(controls, "Previous frame", () -> request(current - 1));
            next = button(controls, "Next frame", () -> request(current + 1));
            LinearLayout bounds = new LinearLayout(activity);
            root.addView(bounds);
            start = button(bounds, "Start here", () -> {
                // Converts microseconds to milliseconds by truncation, for example 2_533_333 µs
                // becomes 2533 ms.
                startMs = times.get(current) / 1_000L;
                describe();
            });
            end = button(bounds, "End after frame", () -> {
                // The end is the next frame's timestamp, so the chosen frame is kept in full. With
                // frames at 0, 33_333 and 66_666 µs and current 1, endMs is 66. The last frame
                // falls back to the container duration.
                endMs = current + 1 < times.size()
                        ? times.get(current + 1) / 1_000L : duration;
                describe();
            });
            LinearLayout actions = new LinearLayout(activity);
            root.addView(actions);
            export = button(actions, "Save new clip", () -> {
                // The Range constructor is relied on to reject bounds it does not accept by
                // throwing IllegalArgumentException. The dialog is dismissed before save runs, so
                // the review has already begun closing.
                try {
                    TrimTimeline.Range range = new TrimTimeline.Range(
                            startMs, endMs);
                    dialog.dismiss();
                    save.accept(range);
                } catch (IllegalArgumentException exception) {
                    label.setText("Choose an end at least 0.25 seconds after "
                            + "the start.");
                }
            });
            button(actions, "Close", () -> dialog.dismiss());
            // All controls stay disabled until the frame index has loaded, because they read
            // times.get(current).
            enable(false);

            dialog.setContentView(root);
            // Setting closed and bumping generation makes queued or in-flight decodes discard
            // their results. The close is queued on the decoder so it runs after pending decodes
            // and does not race one. request returns early once closed, so nothing is submitted
            // after shutdown.
            dialog.setOnDismissListener(dismissed -> {
                closed = true;
                generation.incrementAndGet();
                decoder.execute(() -> {
                    if (retriever != null) {
                        try {
                            retriever.close();
                        } catch (Exception ignored) {
                        }
                    }
                });
                decoder.shutdown();
                // Clears the view before recycling so it never draws a recycled bitmap.
                image.setImageDrawable(null);
                if (shown != null) {
                    shown.recycle();
                }
            });
            dialog.show();
            // getWindow is sized after show so the dialog fills the screen.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            seek.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(
                                SeekBar bar, int progress, boolean user
                        ) {
                            // request itself calls setProgress, which reports user as false, so
                            // only drags trigger a request and there is no recursion.
                            if (user) {
                                request(progress);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar bar) {
                        }
                    });
            decoder.execute(() -> {
                try {
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(file.getAbsolutePath());
                    // Missing duration metadata makes parseLong throw. The catch below then shows
                    // the fallback message.
                    duration = Long.parseLong(retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION));
                    endMs = duration;
                    MediaExtractor extractor = new MediaExtractor();
                    try {
                        extractor.setDataSource(file.getAbsolutePath());
                        int track = -1;
                        for (int i = 0; i < extractor.getTrackCount(); i++) {
                            String type = extractor
                                    .getTrackFormat(i)
                                    .getString(MediaFormat.KEY_MIME);
                            if (type != null && type.startsWith("video/")) {
                                track = i;
                                break;
                            }
                        }
                        if (track < 0) {
                            throw new IllegalStateException();
                        }
                        extractor.selectTrack(track);
                        // getSampleTime returns -1 once the selected track is exhausted, which
                        // ends the loop.
                        while (extractor.getSampleTime() >= 0) {
                            times.add(extractor.getSampleTime());
                            extractor.advance();
                        }
                    } finally {
                        extractor.release();
                    }
                    // Sorted because the container can store samples in decode order rather than
                    // display order.
                    Collections.sort(times);
                    String framesText = retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                    // Frame-by-index decoding is only meaningful if every sample has a frame. For
                    // example, 300 samples against a frame count of 299 is rejected.
                    if (times.isEmpty()
                            || framesText == null
                            || Integer.parseInt(framesText) != times.size()) {
                        throw new IllegalStateException(
                                "Frame index mismatch");
                    }
                    ui.post(() -> {
                        if (closed) {
                            return;
                        }
                        // The maximum is size minus one, so seek progress equals the index into
                        // times.
                        seek.setMax(times.size() - 1);
                        enable(true);
                        request(0);
                    });
                } catch (Exception exception) {
                    ui.post(() -> {
                        if (!closed) {
                            label.setText("Exact frame inspection is "
                                    + "unavailable for this recording. Original "
                                    + "video is unchanged; use normal playback.");
                        }
                    });
                }
            });
        }

        Button button(
                LinearLayout row, String title, Runnable action
        ) {
            // Each button gets equal weight, so a row's buttons share its width evenly.
            Button created = new Button(activity);
            created.setText(title);
            row.addView(created, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            created.setOnClickListener(ignored -> action.run());
            return created;
        }

        void enable(boolean value) {
            seek.setEnabled(value);
            for (Button button : new Button[]{
                    previous, next, start, end, export
            }) {
                button.setEnabled(value);
            }
        }

        void request(int requested) {
            if (closed || times.isEmpty()) {
                return;
            }
            // Clamps to a valid index: with 120 frames, 130 becomes 119 and -1 becomes 0.
            current = Math.max(0, Math.min(
                    times.size() - 1, requested));
            seek.setProgress(current);
            describe();
            // Copies the index because current can change before the task runs.
            int index = current;
            int token = generation.incrementAndGet();
            decoder.execute(() -> {
                // A fast drag can queue many tasks. Superseded ones return here without decoding,
                // so only the latest request pays for a decode.
                if (closed || generation.get() != token) {
                    return;
                }
                try {
                    Bitmap frame = retriever.getFrameAtIndex(index);
                    if (frame == null) {
                        throw new IllegalStateException();
                    }
                    ui.post(() -> {
                        // Checked again on the main thread because a newer request or dismissal
                        // may have come in during the decode. The unused bitmap is recycled.
                        if (closed || generation.get() != token) {
                            frame.recycle();
                            return;
                        }
                        // The old bitmap is recycled only after the view holds the new one.
                        Bitmap old = shown;
                        shown = frame;
                        image.setImageBitmap(frame);
                        if (old != null) {
                            old.recycle();
                        }
                    });
                } catch (Exception exception) {
                    ui.post(() -> {
                        if (!closed && generation.get() == token) {
                            label.setText("Could not decode this frame. "
                                    + "Original video is unchanged.");
                        }
                    });
                }
            });
        }

        void describe() {
            // Frame times divide by a million to give seconds and bounds divide by a thousand.
            // Locale.UK keeps a dot as the decimal separator.
            label.setText(String.format(Locale.UK,
                    "Captured frame %d / %d • %.3f s\n"
                            + "Keep %.3f–%.3f s • %.3f s\nSave creates a "
                            + "silent local copy; original retained.",
                    current + 1,
                    times.size(),
                    times.get(current) / 1_000_000d,
                    startMs / 1_000d,
                    endMs / 1_000d,
                    (endMs - startMs) / 1_000d));
            // Needs at least 250 ms. For example, start 1200 and end 1400 gives 200 and keeps save
            // disabled, and an end before the start is negative and disabled too.
            export.setEnabled(endMs - startMs >= 250L);
        }
    }
}

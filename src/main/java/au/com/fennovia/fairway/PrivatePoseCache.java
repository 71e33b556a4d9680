/*
 * Stores pose frames for a video in a binary file beside it, in a full and a coarse variant, and
 * loads them back only when the file's format tag, the video's size and modification time, and
 * every frame record check out. Writers stream the header and frames to a pending file and then
 * move it over the cache. Readers return null instead of throwing on any mismatch or I/O error, so
 * callers can treat null as a cache miss and recompute.
 */
package au.com.fennovia.fairway;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class PrivatePoseCache {
    /**
     * Format tags written at the head of each cache; read accepts VERSION or PREVIOUS_VERSION for
     * the full cache but only COARSE_VERSION for the coarse one, so the two files are never
     * mistaken for each other.
     */
    private static final String VERSION = "pose-lite-0.10.21-sequential-33ms-640-v1";
    private static final String PREVIOUS_VERSION =
            "pose-lite-0.10.21-retriever-33ms-640-v1";
    private static final String COARSE_VERSION =
            "pose-lite-0.10.21-sequential-100ms-640-v1";

    static List<SwingEngine.Frame> read(File video) {
        return read(video, false);
    }

    static List<SwingEngine.Frame> readCoarse(File video) {
        return read(video, true);
    }

    /**
     * Record layout: a UTF tag, the video length, its lastModified, the frame count, then per
     * frame a time, an aspect, a point count and three floats (x, y, confidence) per point. A
     * missing file surfaces as an IOException and so also yields null.
     */
    private static List<SwingEngine.Frame> read(File video, boolean coarse) {
        File cache = new File(video.getParentFile(), coarse
                ? "coarse-pose-cache.bin" : "pose-cache.bin");
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(cache)))) {
            String version = in.readUTF();
            // The full cache also accepts files written by the previous format version.
            if (coarse ? !COARSE_VERSION.equals(version)
                    : !VERSION.equals(version) && !PREVIOUS_VERSION.equals(version))
                return null;
            // The cache is only valid for the exact video it was built from.
            if (in.readLong() != video.length()
                    || in.readLong() != video.lastModified())
                return null;
            int count = in.readInt();
            // Counts outside 1 to 100000 are rejected before the list is sized, so a zero-frame
            // file produced by write is still a miss and a corrupt count cannot force a huge
            // allocation.
            if (count < 1 || count > 100000)
                return null;
            List<SwingEngine.Frame> frames = new ArrayList<>(count);
            long previous = -1L;
            for (int f = 0; f < count; f++) {
                long t = in.readLong();
                float aspect = in.readFloat();
                int points = in.readInt();
                // Each frame needs a later time than the one before, a finite positive aspect, and
                // either no points or exactly 33; times 0, 33, 33 fail on the third frame.
                if (t <= previous || !Float.isFinite(aspect) || aspect <= 0f
                        || points != 0 && points != 33)
                    return null;
                // A frame with no points is loaded with null coordinates, matching write, which
                // stores a null array as count 0.
                SwingEngine.Point[] coordinates = points == 0
                        ? null : new SwingEngine.Point[points];
                for (int p = 0; p < points; p++) {
                    coordinates[p] = new SwingEngine.Point(
                            in.readFloat(), in.readFloat(), in.readFloat());
                }
                previous = t;
                frames.add(new SwingEngine.Frame(t, coordinates, aspect));
            }
            // Trailing data means the file is not a well-formed cache.
            return in.read() == -1 ? frames : null;
        } catch (IOException unavailable) {
            return null;
        }
    }

    static void write(File video, List<SwingEngine.Frame> frames)
            throws IOException {
        write(video, frames, false);
    }

    static void writeCoarse(File video, List<SwingEngine.Frame> frames)
            throws IOException {
        write(video, frames, true);
    }

    private static void write(File video, List<SwingEngine.Frame> frames,
            boolean coarse) throws IOException {
        String name = coarse ? "coarse-pose-cache.bin" : "pose-cache.bin";
        // Written to a pending file first, then moved over the cache.
        File pending = new File(video.getParentFile(), name + ".pending");
        File cache = new File(video.getParentFile(), name);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(pending)))) {
            out.writeUTF(coarse ? COARSE_VERSION : VERSION);
            out.writeLong(video.length());
            out.writeLong(video.lastModified());
            out.writeInt(frames.size());
            for (SwingEngine.Frame frame : frames) {
                out.writeLong(frame.time());
                out.writeFloat(frame.aspect());
                SwingEngine.Point[] points = frame.points();
                out.writeInt(points == null ? 0 : points.length);
                if (points != null) {
                    for (SwingEngine.Point point : points) {
                        out.writeFloat(point.x());
                        out.writeFloat(point.y());
                        out.writeFloat(point.confidence());
                    }
                }
            }
        }
        // Reached only after the stream has closed without error, so a failed write leaves the
        // existing cache in place.
        Files.move(pending.toPath(), cache.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }
}

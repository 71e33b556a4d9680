/*
 * Stores each session as a directory named by a random UUID under a root folder, holding
 * session.properties and, when present, video.mp4 and analysis.json. Every metadata change reads
 * the properties, edits keys and rewrites the whole file through atomic(), which writes a synced
 * temp file and renames it over the old one. The state key starts as preparing, moves to recording
 * or editing, and finalized or recoverInterrupted replace it with a final value. Deleted sessions
 * are moved into a .trash folder, from which restore and purgeTrashed work only after
 * validateChild accepts the path.
 */
package au.com.fennovia.fairway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class LocalSessions {
    private final File root;

    /**
     * The root is created if missing, and the constructor fails only when it is neither a
     * directory nor creatable.
     */
    public LocalSessions(File root) throws IOException {
        this.root = root;
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create session storage");
        }
    }

    public Session create() throws IOException {
        // Requires 150 MiB (157,286,400 bytes) of usable space before any session, including a
        // trim, is created.
        if (root.getUsableSpace() < 150L * 1024 * 1024) {
            throw new IOException("At least 150 MB free storage is needed");
        }
        String id = UUID.randomUUID().toString();
        Session session = new Session(id, new File(root, id));
        // mkdir fails if the directory already exists or its parent is missing, so an existing
        // directory is never reused.
        if (!session.directory().mkdir()) {
            throw new IOException("Cannot create session");
        }
        Properties p = new Properties();
        p.setProperty("created_at", Instant.now().toString());
        p.setProperty("state", "preparing");
        write(session, p);
        return session;
    }

    /**
     * Throws when session.properties is absent or unreadable. list and trashed only return
     * sessions that have the file.
     */
    public Properties metadata(Session s) throws IOException {
        Properties p = new Properties();
        try (FileInputStream in =
                new FileInputStream(new File(s.directory(), "session.properties"))) {
            p.load(in);
        }
        return p;
    }

    public String label(Session session) throws IOException {
        Properties p = metadata(session);
        String date = LocalDateLabel.format(p.getProperty("created_at"));
        String kind = "Original recording";
        // Trims append their source range, for example 1500 and 4250 give "1.50–4.25 s of
        // original" in the default locale's number format. Missing or malformed bounds leave the
        // text as just "Trimmed clip".
        if ("trim".equals(p.getProperty("kind"))) {
            kind = "Trimmed clip";
            try {
                kind +=
                        String.format(
                                Locale.getDefault(),
                                " · %.2f–%.2f s of original",
                                Long.parseLong(p.getProperty("source_start_ms")) / 1000d,
                                Long.parseLong(p.getProperty("source_end_ms")) / 1000d);
            } catch (RuntimeException ignored) {
            }
        }
        return date + "\n" + kind;
    }

    /**
     * Written twice: create stores preparing, then this rewrite stores editing and the trim keys.
     * A stop between the two writes is later reported as interrupted by recoverInterrupted.
     */
    public Session createTrim(Session source, TrimTimeline.Range range)
            throws IOException {
        Session s = create();
        Properties p = metadata(s);
        p.setProperty("state", "editing");
        p.setProperty("kind", "trim");
        p.setProperty("source_session", source.id());
        p.setProperty("source_start_ms", Long.toString(range.start()));
        p.setProperty("source_end_ms", Long.toString(range.end()));
        write(s, p);
        return s;
    }

    /**
     * Records the caller's monotonic clock value at recording start so later timing can be related
     * to it.
     */
    public void started(Session s, long monotonicMs) throws IOException {
        Properties p = metadata(s);
        p.setProperty("state", "recording");
        p.setProperty("video_start_ms", Long.toString(monotonicMs));
        write(s, p);
    }

    public void analyzed(Session s, String json) throws IOException {
        analyzed(s, json, "complete");
    }

    public void analyzed(Session s, String json, String status)
            throws IOException {
        // The analysis file is written before the status key. Any status other than "partial" is
        // stored as complete.
        atomic(s.analysis(), json.getBytes(StandardCharsets.UTF_8));
        Properties p = metadata(s);
        p.setProperty(
                "analysis_status",
                "partial".equals(status) ? "partial" : "complete");
        write(s, p);
    }

    public void finalized(Session s, boolean success, String detail)
            throws IOException {
        Properties p = metadata(s);
        // State comes from three checks in order. Failure or a missing or empty video gives
        // interrupted. Otherwise a missing analysis gives video_only, a partial status gives
        // partial_analysis, and anything else gives complete.
        boolean valid = success && s.video().isFile() && s.video().length() > 0L;
        p.setProperty("state", !valid ? "interrupted"
                : !s.analysis().isFile() ? "video_only"
                        : "partial".equals(p.getProperty("analysis_status"))
                                ? "partial_analysis"
                                : "complete");
        p.setProperty("detail", detail);
        p.setProperty("video_bytes", Long.toString(s.video().length()));
        write(s, p);
    }

    public List<Session> list() {
        // Only directories whose names are 36 hex digits or hyphens and that contain
        // session.properties count. This also excludes .trash. The result is sorted newest first.
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs == null) {
            return List.of();
        }
        List<Session> all = new ArrayList<>();
        for (File d : dirs) {
            if (d.getName().matches(
                            "[a-f0-9-]{36}")
                    && new File(d, "session.properties").isFile()) {
                all.add(new Session(d.getName(), d));
            }
        }
        all.sort(
                Comparator.comparingLong(this::createdTime)
                        .reversed());
        return all;
    }

    /**
     * Uses created_at when it parses as an Instant, otherwise the properties file's modification
     * time. The file is read again on every comparison.
     */
    private long createdTime(Session session) {
        try {
            return Instant.parse(
                            metadata(session).getProperty("created_at"))
                    .toEpochMilli();
        } catch (Exception exception) {
            return new File(session.directory(), "session.properties")
                    .lastModified();
        }
    }

    public Session trash(Session session) throws IOException {
        // Checks that the session is a direct child of the root before moving it.
        validateChild(session, root);
        File trash = new File(root, ".trash");
        if (!trash.isDirectory() && !trash.mkdirs()) {
            throw new IOException("Cannot create recovery folder");
        }
        File target = new File(trash, session.id());
        // Checked up front so an existing trashed copy gives a clear message instead of a move
        // error.
        if (target.exists()) {
            throw new IOException("Recovery copy already exists");
        }
        // The returned Session points into .trash, and the old object's directory no longer
        // exists.
        Files.move(session.directory().toPath(), target.toPath());
        return new Session(session.id(), target);
    }

    public List<Session> trashed() {
        File[] dirs =
                new File(root, ".trash").listFiles(File::isDirectory);
        if (dirs == null) {
            return List.of();
        }
        List<Session> result = new ArrayList<>();
        for (File d : dirs) {
            if (d.getName().matches(
                            "[a-f0-9-]{36}")
                    && new File(d, "session.properties").isFile()) {
                result.add(new Session(d.getName(), d));
            }
        }
        result.sort(
                Comparator.comparing(Session::id));
        return result;
    }

    public Session restore(Session session) throws IOException {
        // Only directories directly inside .trash can be restored, and an active session with the
        // same id blocks the move.
        validateChild(session, new File(root, ".trash"));
        File target = new File(root, session.id());
        if (target.exists()) {
            throw new IOException("Active session already exists");
        }
        Files.move(session.directory().toPath(), target.toPath());
        return new Session(session.id(), target);
    }

    public void purgeTrashed(Session session) throws IOException {
        validateChild(session, new File(root, ".trash"));
        try (Stream<Path> paths =
                Files.walk(session.directory().toPath())) {
            // Reverse path order deletes children before their parents, for example dir/video.mp4
            // before dir. The stream is collected first so deletions do not disturb the walk.
            for (Path path : paths.sorted(
                    Comparator.reverseOrder()).collect(
                            Collectors.toList())) {
                Files.delete(path);
            }
        }
    }

    private static void validateChild(Session session, File parent)
            throws IOException {
        // Rejects an id of the wrong form, a directory not named after the id, a canonical parent
        // other than the expected one, or a directory that does not exist.
        if (!session.id().matches(
                        "[a-f0-9-]{36}")
                || !session.directory().getName().equals(session.id())
                || !session.directory().getCanonicalFile().getParentFile()
                        .equals(parent.getCanonicalFile())
                || !session.directory().isDirectory()) {
            throw new IOException("Invalid local session path");
        }
    }

    public void recoverInterrupted() throws IOException {
        // Any listed session still in preparing, recording or editing is marked interrupted with
        // an explanatory detail. Final states are left alone.
        for (Session s : list()) {
            Properties p = metadata(s);
            if (Set.of("preparing", "recording", "editing")
                    .contains(p.getProperty("state"))) {
                p.setProperty("state", "interrupted");
                p.setProperty(
                        "detail",
                        "Application stopped before recording/edit finalized. "
                                + "Video may be incomplete; source recordings are "
                                + "preserved.");
                write(s, p);
            }
        }
    }

    private void write(Session s, Properties p) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.store(out, "Local session; never uploaded");
        atomic(new File(s.directory(), "session.properties"), out.toByteArray());
    }

    private static void atomic(File file, byte[] data) throws IOException {
        // The temp file is synced before the rename, so the final name never holds a partly
        // written file where the filesystem supports atomic moves.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
            out.getFD().sync();
        }
        try {
            Files.move(
                    temp.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replacing move when the filesystem cannot move atomically.
            Files.move(
                    temp.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Paths are derived from the directory and are not checked for existence.
     */
    public record Session(String id, File directory) {
        public File video() {
            return new File(directory, "video.mp4");
        }

        public File analysis() {
            return new File(directory, "analysis.json");
        }
    }
}

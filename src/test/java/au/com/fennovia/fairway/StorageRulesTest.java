/*
 * Checks the on-disk rules of PrivatePoseCache and LocalSessions, with each test working in a
 * fresh folder from the TemporaryFolder rule. The pose cache tests first round-trip frames through
 * the public write and read calls. They then build cache files byte by byte with cache(), so that
 * exactly one field differs from a valid file each time. The session tests move one store through
 * create, finalized, analyzed, recoverInterrupted, trash, restore and purgeTrashed, and check the
 * state property and the list order after each step.
 */
package au.com.fennovia.fairway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PrivatePoseCache and LocalSessions rules. */
public class StorageRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The four written bytes make the source length 4, which is why cache() gets 4 for a matching
     * length and 5 for a mismatch.
     */
    private File video() throws IOException {
        File video = folder.newFile("video.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3, 4});
        return video;
    }

    @Test
    public void poseCacheRoundTripsFullAndCoarseSeparately() throws Exception {
        File video = video();
        List<SwingEngine.Frame> frames = List.of(
                new SwingEngine.Frame(0, Swing.pose(0), .75f), new SwingEngine.Frame(33, null, .75f));
        PrivatePoseCache.write(video, frames);
        List<SwingEngine.Frame> read = PrivatePoseCache.read(video);
        assertEquals(2, read.size());
        assertEquals(Swing.pose(0)[15], read.get(0).points()[15]);
        assertNull(read.get(1).points());
        // Full and coarse caches are stored apart: the coarse read stays null until writeCoarse
        // runs, even though a full cache exists.
        assertNull(PrivatePoseCache.readCoarse(video));
        PrivatePoseCache.writeCoarse(video, frames);
        assertEquals(2, PrivatePoseCache.readCoarse(video).size());
    }

    /** Writes a full cache by hand: version, source length and time, then frames. */
    private File cache(File video, String version, long length, long[] times, int points,
                       boolean trailing) throws IOException {
        // read() finds this file after each call, so the hand-built cache sits under the same name
        // beside the video that the cache code uses.
        File cache = new File(video.getParentFile(), "pose-cache.bin");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(cache))) {
            out.writeUTF(version);
            out.writeLong(length);
            // Taking the video's current modification time makes the cache match until the test
            // moves that time back.
            out.writeLong(video.lastModified());
            out.writeInt(times.length);
            for (long t : times) {
                out.writeLong(t);
                out.writeFloat(.75f);
                out.writeInt(points);
                // Each point is written as three floats, the same count as the x, y and confidence
                // of a SwingEngine.Point.
                for (int i = 0; i < points * 3; i++) out.writeFloat(.5f);
            }
            // One extra byte after the declared frames, so a reader that checks for a clean end of
            // file must refuse it.
            if (trailing) out.writeByte(0);
        }
        return cache;
    }

    @Test
    public void poseCacheRejectsEveryMismatch() throws Exception {
        File video = video();
        String version = "pose-lite-0.10.21-sequential-33ms-640-v1";
        // Baseline that must be accepted: two frames with increasing times and 33 points each.
        cache(video, version, 4, new long[]{0, 33}, 33, false);
        assertNotNull(PrivatePoseCache.read(video));
        // A second version string is also accepted, here with frames that carry zero points.
        cache(video, "pose-lite-0.10.21-retriever-33ms-640-v1", 4, new long[]{0}, 0, false);
        assertNotNull(PrivatePoseCache.read(video));
        // Each following case breaks one thing in turn: an unknown version, length 5 against the
        // 4-byte video, no frames, times that do not increase (33 then 33), 17 points instead of
        // 33, and a trailing byte.
        cache(video, "other", 4, new long[]{0}, 33, false);
        assertNull(PrivatePoseCache.read(video));
        cache(video, version, 5, new long[]{0}, 33, false);
        assertNull(PrivatePoseCache.read(video));
        cache(video, version, 4, new long[]{}, 33, false);
        assertNull(PrivatePoseCache.read(video));
        cache(video, version, 4, new long[]{33, 33}, 33, false);
        assertNull(PrivatePoseCache.read(video));
        cache(video, version, 4, new long[]{0}, 17, false);
        assertNull(PrivatePoseCache.read(video));
        cache(video, version, 4, new long[]{0}, 33, true);
        assertNull(PrivatePoseCache.read(video));
        cache(video, version, 4, new long[]{0}, 33, false);
        // Moving the video's time back 10 s makes the stored time stale; assertTrue guards against
        // a file system that refuses the change.
        assertTrue(video.setLastModified(video.lastModified() - 10_000));
        assertNull(PrivatePoseCache.read(video));
    }

    @Test
    public void finalizedStateFollowsVideoAndAnalysis() throws Exception {
        LocalSessions store = new LocalSessions(folder.newFolder("sessions"));
        LocalSessions.Session s = store.create();
        // A new session starts as preparing.
        assertEquals("preparing", store.metadata(s).getProperty("state"));
        // The success flag alone is not enough: with no video file present, the session becomes
        // interrupted.
        store.finalized(s, true, "no video");
        assertEquals("interrupted", store.metadata(s).getProperty("state"));
        Files.write(s.video().toPath(), new byte[]{1});
        // With a video present but the flag false, the session is still interrupted.
        store.finalized(s, false, "recorder error");
        assertEquals("interrupted", store.metadata(s).getProperty("state"));
        store.finalized(s, true, "ok");
        assertEquals("video_only", store.metadata(s).getProperty("state"));
        // The analysis status decides the final state: "partial" gives partial_analysis, and any
        // other status ("anything" below) gives complete.
        store.analyzed(s, "{}", "partial");
        store.finalized(s, true, "ok");
        assertEquals("partial_analysis", store.metadata(s).getProperty("state"));
        store.analyzed(s, "{}", "anything");
        store.finalized(s, true, "ok");
        assertEquals("complete", store.metadata(s).getProperty("state"));
        // video_bytes records the size of the one-byte file written above.
        assertEquals("1", store.metadata(s).getProperty("video_bytes"));
    }

    @Test
    public void recoverMarksOnlyUnfinishedSessions() throws Exception {
        LocalSessions store = new LocalSessions(folder.newFolder("sessions"));
        LocalSessions.Session preparing = store.create();
        // A trim session made from a preparing source counts as unfinished, just as the source
        // does.
        LocalSessions.Session editing = store.createTrim(preparing, new TrimTimeline.Range(0, 500));
        LocalSessions.Session done = store.create();
        Files.write(done.video().toPath(), new byte[]{1});
        store.finalized(done, true, "ok");
        store.recoverInterrupted();
        assertEquals("interrupted", store.metadata(preparing).getProperty("state"));
        assertEquals("interrupted", store.metadata(editing).getProperty("state"));
        assertEquals("video_only", store.metadata(done).getProperty("state"));
        // Sessions are listed in reverse order of creation, and recovery leaves that order alone.
        assertEquals(List.of(done, editing, preparing), store.list());
    }

    @Test
    public void trashRestoreAndPurgeCheckTheirPaths() throws Exception {
        File root = folder.newFolder("sessions");
        LocalSessions store = new LocalSessions(root);
        LocalSessions.Session active = store.create();
        // Restore and purge both refuse a session that is not in the trash.
        assertThrows(IOException.class, () -> store.restore(active));
        assertThrows(IOException.class, () -> store.purgeTrashed(active));
        LocalSessions.Session trashed = store.trash(active);
        // A trashed session drops out of list().
        assertTrue(store.list().isEmpty());
        assertThrows(IOException.class, () -> store.trash(trashed));
        File elsewhere = new File(folder.newFolder("elsewhere"), active.id());
        assertTrue(elsewhere.mkdir());
        // Same id but a directory outside root/.trash: purge must refuse it, and the last
        // assertion shows the directory survives.
        assertThrows(IOException.class, () -> store.purgeTrashed(new LocalSessions.Session(active.id(), elsewhere)));
        // An id containing ".." is refused before anything is moved.
        assertThrows(IOException.class, () -> store.trash(new LocalSessions.Session("../x", new File(root, "../x"))));
        LocalSessions.Session restored = store.restore(trashed);
        assertEquals(List.of(restored), store.list());
        store.trash(restored);
        store.purgeTrashed(store.trashed().get(0));
        // Purging removes the session's directory under .trash.
        assertFalse(new File(root, ".trash/" + active.id()).exists());
        assertTrue(elsewhere.isDirectory());
    }
}

/*
 * Stand-in for the phone's MediaExtractor (Robolectric's shadow has no getSampleTime): serves the
 * video track of a real H.264 MP4 file, read with JCodec, sample by sample.
 */
package media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;

@Implements(MediaExtractor.class)
public class ShadowVideoExtractor {
    private Mp4Video video;
    private int cursor;
    private boolean selected;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        video = Mp4Video.read(path);
        cursor = 0;
    }

    @Implementation
    protected int getTrackCount() {
        return video == null ? 0 : 1;
    }

    /**
     * The index is ignored and a new format is built on every call; selectTrack likewise only
     * records that some track was chosen.
     */
    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                video.width, video.height);
        format.setLong(MediaFormat.KEY_DURATION, video.durationUs);
        if (video.rotation != 0) format.setInteger(MediaFormat.KEY_ROTATION, video.rotation);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(video.parameterSets));
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = true;
    }

    @Implementation
    protected long getSampleTime() {
        return selected && cursor < video.samples.size() ? video.samples.get(cursor).timeUs() : -1;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!selected || cursor >= video.samples.size()) return -1;
        byte[] data = video.samples.get(cursor).data();
        buffer.clear();
        buffer.position(offset);
        buffer.put(data);
        buffer.position(offset);
        buffer.limit(offset + data.length);
        return data.length;
    }

    @Implementation
    protected boolean advance() {
        if (cursor < video.samples.size()) cursor++;
        return cursor < video.samples.size();
    }

    @Implementation
    protected void release() {
        video = null;
    }
}

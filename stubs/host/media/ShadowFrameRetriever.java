/*
 * Stand-in for the phone's MediaMetadataRetriever (Robolectric's knows only sources registered in
 * advance and has no getFrameAtIndex): reads duration and frame count of a real H.264 MP4 file
 * and decodes frames with JCodec into ARGB bitmaps.
 */
package media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(MediaMetadataRetriever.class)
public class ShadowFrameRetriever {
    private Mp4Video video;
    private Mp4Video.Decoder decoder;
    private Picture last;

    @Implementation
    protected void setDataSource(String path) {
        try {
            video = Mp4Video.read(path);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected String extractMetadata(int key) {
        if (video == null) return null;
        return switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION -> Long.toString(video.durationUs / 1000);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT -> Integer.toString(video.samples.size());
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> Integer.toString(video.width);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> Integer.toString(video.height);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> Integer.toString(video.rotation);
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO -> "yes";
            default -> null;
        };
    }

    /** Every option is served as OPTION_CLOSEST: the frame whose time is nearest. */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (video == null || video.samples.isEmpty()) return null;
        int best = 0;
        for (int i = 1; i < video.samples.size(); i++) {
            if (Math.abs(video.samples.get(i).timeUs() - timeUs)
                    < Math.abs(video.samples.get(best).timeUs() - timeUs)) best = i;
        }
        return getFrameAtIndex(best);
    }

    @Implementation
    protected Bitmap getFrameAtIndex(int index) {
        if (video == null || index < 0 || index >= video.samples.size()) return null;
        // Decoding continues from the last frame when stepping forward, else restarts at 0.
        if (decoder == null || index < decoder.next - 1) decoder = video.decoder();
        while (decoder.next <= index) last = decoder.decode(video.samples.get(decoder.next).data());
        int[] pixels = Mp4Video.argb(last);
        return Bitmap.createBitmap(pixels, last.getWidth(), last.getHeight(), Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected void release() {
        video = null;
        decoder = null;
        last = null;
    }

    @Implementation
    protected void close() {
        release();
    }
}

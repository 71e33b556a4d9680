/*
 * Stand-in for the phone's MediaPlayer behind VideoView (Robolectric's plays only sources
 * registered in advance): registers a real MP4 file's true duration, and reports its video size,
 * before Robolectric's player takes the source, so that prepare and playback go ahead. It also
 * keeps the playback parameters that the app sets (speed 1 before any); it draws no frames.
 */
package media;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@Implements(MediaPlayer.class)
public class ShadowFilePlayer extends ShadowMediaPlayer {
    private int width, height;
    private PlaybackParams playbackParams = new PlaybackParams().setSpeed(1f);

    @Override
    public void doSetDataSource(DataSource source) {
        if (getMediaInfo(source) == null) {
            try {
                Mp4Video video = Mp4Video.read(ReflectionHelpers.getField(source, "dataSource"));
                width = video.width;
                height = video.height;
                addMediaInfo(source, new MediaInfo((int) (video.durationUs / 1000), 0));
            } catch (IOException unreadable) {
                // Left unregistered: Robolectric's player then reports the source as unplayable.
            }
        }
        super.doSetDataSource(source);
    }

    @Implementation
    @Override
    protected int getVideoWidth() {
        return width;
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        return height;
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return playbackParams;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        playbackParams = params;
    }
}

/*
 * Part of the stand-in for the phone's media hardware. Robolectric's own VideoView shadow only
 * records calls; this one keeps just Robolectric's fake surface, so Android's real VideoView runs
 * and drives the MediaPlayer stand-in once a host signals that the surface exists.
 */
package media;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(VideoView.class)
public class ShadowPlayingVideoView extends ShadowSurfaceView {
}

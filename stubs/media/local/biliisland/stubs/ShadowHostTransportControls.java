/*
 * Stand-in for the system's media-session link: play, pause and seekTo sent through a controller's
 * transport controls are posted to the callback its session set, on the handler it gave.
 */
package local.biliisland.stubs;

import android.media.session.MediaController;
import android.media.session.MediaSession;

import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTransportControls;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaController.TransportControls.class)
public class ShadowHostTransportControls extends ShadowTransportControls {
    @RealObject private MediaController.TransportControls controls;

    @Implementation
    @Override
    protected void play() {
        super.play();
        send(MediaSession.Callback::onPlay);
    }

    @Implementation
    @Override
    protected void pause() {
        super.pause();
        send(MediaSession.Callback::onPause);
    }

    @Implementation
    @Override
    protected void seekTo(long position) {
        super.seekTo(position);
        send(callback -> callback.onSeekTo(position));
    }

    private void send(Consumer<MediaSession.Callback> command) {
        MediaController controller = ReflectionHelpers.getField(controls, "this$0");
        // Commands reach a callback only when this controller has a ShadowHostMediaSession entry
        // whose callback is set, and are dropped otherwise; the platform sends them to its session
        // over a binder.
        ShadowHostMediaSession session = ShadowHostMediaSession.BY_CONTROLLER.get(controller);
        if (session != null && session.callback != null) {
            MediaSession.Callback callback = session.callback;
            session.handler.post(() -> command.accept(callback));
        }
    }
}

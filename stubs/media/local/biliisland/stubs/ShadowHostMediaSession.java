/*
 * Stand-in for the system's media-session link, which Robolectric lacks: after the real call, a
 * session's state, metadata and session activity are handed to its controller, and the callback
 * and handler it sets are kept for ShadowHostTransportControls.
 */
package local.biliisland.stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.PendingIntent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaSession.class)
public class ShadowHostMediaSession extends ShadowMediaSession {
    static final Map<MediaController, ShadowHostMediaSession> BY_CONTROLLER = new WeakHashMap<>();

    @RealObject private MediaSession session;
    MediaSession.Callback callback;
    Handler handler;

    /** The controller that the system UI gets for a card's session token, for a session with a callback. */
    public static MediaController controllerFor(MediaSession.Token token) {
        // Any other token gives null, where the platform builds a controller for any valid session
        // token.
        for (MediaController controller : BY_CONTROLLER.keySet()) {
            if (controller.getSessionToken().equals(token)) return controller;
        }
        return null;
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        reflector(Session.class, session).setPlaybackState(state);
        shadowOf(session.getController()).setPlaybackState(state);
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        reflector(Session.class, session).setMetadata(metadata);
        shadowOf(session.getController()).setMetadata(metadata);
    }

    @Implementation
    protected void setSessionActivity(PendingIntent intent) {
        reflector(Session.class, session).setSessionActivity(intent);
        shadowOf(session.getController()).setSessionActivity(intent);
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        reflector(Session.class, session).setCallback(callback, handler);
        this.callback = callback;
        // A null handler falls back to the main looper here, where the platform's MediaSession
        // uses the calling thread's looper.
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        BY_CONTROLLER.put(session.getController(), this);
    }

    @ForType(MediaSession.class)
    interface Session {
        @Direct
        void setPlaybackState(PlaybackState state);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void setSessionActivity(PendingIntent intent);

        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);
    }
}

/*
 * The start: the host's part under Robolectric. The framework stand-in loads the module from
 * xposed_init into the host's main process, the host attaches, opens the video page and plays,
 * and what a user would see is printed.
 */
package local.biliisland.xposed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;

import com.bilibili.ship.theseus.detail.UnitedBizDetailsActivity;

import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {
    private final Application host = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = host.getSystemService(NotificationManager.class);

    @Test
    public void run() throws Throwable {
        XposedHelpers.loadPackage(host.getPackageName(), host.getPackageName(), host.getClassLoader());
        XposedHelpers.callMethod(new Application(), "attach", host);
        NotificationChannel channel = notifications.getNotificationChannel("local_bili_island_playback");
        System.out.println("Channel: " + channel.getId() + " \"" + channel.getName() + "\", importance " + channel.getImportance());

        UnitedBizDetailsActivity page = Robolectric.buildActivity(UnitedBizDetailsActivity.class,
            new Intent(host, UnitedBizDetailsActivity.class)).setup().get();
        XposedHelpers.callMethod(page, "onPostResume");
        MediaSession session = new MediaSession(host, "host player");
        XposedHelpers.callMethod(session, "setActive", true);
        XposedHelpers.callMethod(session, "setMetadata",
            new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "A video").build());
        XposedHelpers.callMethod(session, "setPlaybackState",
            new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        shadowOf(Looper.getMainLooper()).idle();
        print("Playing on the video page", session);
    }

    private void print(String step, MediaSession hostSession) {
        Notification card = shadowOf(notifications).getNotification(0x42494c49);
        if (card == null) {
            System.out.println(step + ": no card");
            return;
        }
        MediaSession.Token token = card.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class);
        Bitmap art = hostSession.getController().getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART);
        System.out.println(step + ": card \"" + card.extras.getCharSequence(Notification.EXTRA_TITLE) + "\""
            + ", large icon " + (art != null && art.getWidth() == 96 ? "the placeholder" : "the session's art")
            + ", session token " + (token.equals(hostSession.getSessionToken()) ? "of the host session" : "of the module's session")
            + ", opens the app " + (card.contentIntent != null));
    }
}

/*
 * The start: the host's part under Robolectric. The framework stand-in loads the module from
 * xposed_init into the host's main process; the host attaches, plays a video on its video page,
 * pauses it on the author page, and the card's play button resumes it. What a user would see is printed.
 */
package local.biliisland.xposed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Looper;

import com.bilibili.app.authorspace.ui.AuthorSpaceActivity;
import com.bilibili.ship.theseus.detail.UnitedBizDetailsActivity;

import de.robv.android.xposed.XposedHelpers;

import java.time.Duration;

import local.biliisland.stubs.ShadowHostMediaSession;
import local.biliisland.stubs.VideoApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Runs the whole flow once as a Robolectric test and prints each step instead of asserting.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {
    /**
     * The Robolectric application plays the host; its package name and class loader are passed to
     * the module load.
     */
    private final Application host = RuntimeEnvironment.getApplication();
    /**
     * The card is read back by id from this manager's Robolectric shadow.
     */
    private final NotificationManager notifications = host.getSystemService(NotificationManager.class);

    @Test
    public void run() throws Throwable {
        // Package and process name are both the host's package name; LoadAndAttachTest shows
        // another process name gets no hooks.
        XposedHelpers.loadPackage(host.getPackageName(), host.getPackageName(), host.getClassLoader());
        // attach runs on a fresh Application with the Robolectric one as base;
        // getNotificationChannel gives null for an id no one created, so the print below depends
        // on attach having made the channel.
        XposedHelpers.callMethod(new Application(), "attach", host);
        NotificationChannel channel = notifications.getNotificationChannel("local_bili_island_playback");
        System.out.println("Channel: " + channel.getId() + " \"" + channel.getName() + "\", importance " + channel.getImportance());

        VideoApiServer.start();
        // Reused to return to the video page at the end.
        Intent link = new Intent(host, UnitedBizDetailsActivity.class).setData(Uri.parse("bilibili://video/170001"));
        resume(Robolectric.buildActivity(UnitedBizDetailsActivity.class, link).setup().get());
        // Duration 0 means unknown to this player, so its position is not capped.
        IjkMediaPlayer player = new IjkMediaPlayer(0);
        // Started through XposedHelpers.callMethod while the video page is resumed; AuthorPageTest
        // shows a player started this way is the one the author card later drives.
        XposedHelpers.callMethod(player, "start");
        MediaSession session = new MediaSession(host, "host player");
        XposedHelpers.callMethod(session, "setActive", true);
        // Only a title, with no duration or art, so the card first shows the 96-pixel placeholder.
        XposedHelpers.callMethod(session, "setMetadata",
            new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "A video").build());
        setState(session, PlaybackState.STATE_PLAYING);
        print("Playing on the video page", session);
        // Polls up to 100 times, 50 ms apart, about 5 s, while the art is still 96 pixels wide;
        // idling the main looper lets the fetched cover be applied, and if it never comes the next
        // print still says placeholder.
        for (int i = 0; i < 100 && art(session).getWidth() == 96; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("Cover fetched", session);

        // The author page resumes before the pause, so the pause happens there, the case in which
        // AuthorPageTest shows the card leaving the host session.
        resume(Robolectric.buildActivity(AuthorSpaceActivity.class).setup().get());
        XposedHelpers.callMethod(player, "pause");
        setState(session, PlaybackState.STATE_PAUSED);
        // AuthorPageTest shows this release is held back while the author card remembers the
        // player, so play below can still start it.
        XposedHelpers.callMethod(player, "release");
        print("Paused on the author page, the app released its player", session);
        cardController().getTransportControls().play();
        // Moves the main looper's clock 2 s forward and runs the tasks due, so the printed
        // position reflects that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        print("Play pressed on the card, 2 s later", session);
        // AuthorPageTest shows that returning to the video page carries out the held release.
        resume(Robolectric.buildActivity(UnitedBizDetailsActivity.class, link).setup().get());
        print("Back on the video page", session);
        try {
            // isPlaying throws IllegalStateException once the player is released, so the branch
            // taken tells which it is.
            player.isPlaying();
            System.out.println("The player is not released");
        } catch (IllegalStateException released) {
            System.out.println("The player is released now");
        }
    }

    private void resume(Activity page) {
        // setup has already resumed the page; the call through XposedHelpers.callMethod is the way
        // hooked calls are made here, and the idle lets posted work finish.
        XposedHelpers.callMethod(page, "onPostResume");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setState(MediaSession session, int state) {
        // Position 0 and speed 1 for every state passed.
        XposedHelpers.callMethod(session, "setPlaybackState", new PlaybackState.Builder().setState(state, 0, 1).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap art(MediaSession session) {
        // Read from the session's own controller, which the media-session shadow updates on each
        // setMetadata; null if no art was written.
        return session.getController().getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART);
    }

    private MediaController cardController() {
        Notification card = shadowOf(notifications).getNotification(0x42494c49);
        // Finds the controller for the card's token; null when that session set no callback.
        return ShadowHostMediaSession.controllerFor(card.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class));
    }

    private void print(String step, MediaSession hostSession) {
        Notification card = shadowOf(notifications).getNotification(0x42494c49);
        if (card == null) {
            System.out.println(step + ": no card");
            return;
        }
        MediaSession.Token token = card.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class);
        // Equal tokens mean the card is backed by the host session itself; otherwise the
        // controller is found through the card's token.
        boolean own = token.equals(hostSession.getSessionToken());
        MediaController shown = own ? hostSession.getController() : cardController();
        // Art is always read from the host session, also while the card is backed by another
        // session.
        Bitmap art = art(hostSession);
        PlaybackState state = shown.getPlaybackState();
        // A width of 96 is printed as the placeholder; a missing duration key reads as 0 ms; the
        // last flag is whether the card has a content intent.
        System.out.println(step + ": card \"" + card.extras.getCharSequence(Notification.EXTRA_TITLE) + "\""
            + ", large icon " + (art.getWidth() == 96 ? "the placeholder" : "the cover " + art.getWidth() + "x" + art.getHeight())
            + ", backed by " + (own ? "the host session" : "the module's session")
            + ", " + (state.getState() == PlaybackState.STATE_PLAYING ? "playing" : "paused") + " at " + state.getPosition() + " ms"
            + " of " + shown.getMetadata().getLong(MediaMetadata.METADATA_KEY_DURATION) + " ms"
            + ", opens the app " + (card.contentIntent != null));
    }
}

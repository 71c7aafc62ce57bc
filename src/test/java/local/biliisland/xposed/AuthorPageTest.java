/*
 * Checks the card once playback is paused on the author page, where the card moves from the host's
 * session to another session, which the tests reach through cardController and which drives the
 * player last started on the video page. Each test first calls pauseOnAuthorPage, then presses the
 * card's transport controls, advances the main looper's clock with waitFor and reads the player's
 * state back. Together they cover holding back the host's release until the video page returns,
 * keeping seeks inside the player's duration, play while already playing, and players started
 * elsewhere being ignored.
 */
package local.biliisland.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;

import com.bilibili.app.authorspace.ui.AuthorSpaceActivity;
import com.bilibili.ship.theseus.detail.UnitedBizDetailsActivity;

import de.robv.android.xposed.XposedHelpers;

import java.time.Duration;

import org.junit.Test;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class AuthorPageTest extends HostHarness {
    /**
     * Set by pauseOnAuthorPage; the first test compares the card's token with this session's token
     * once the card is handed back.
     */
    private MediaSession hostSession;

    /** Plays on the video page, then pauses on the author page; the card is then the module's session. */
    private void pauseOnAuthorPage(IjkMediaPlayer player) throws Throwable {
        startModule();
        // The video page is resumed before start, so the player counts as started on that page;
        // playersStartedOnOtherPagesAreNotRemembered shows the difference.
        resume(UnitedBizDetailsActivity.class, null);
        XposedHelpers.callMethod(player, "start");
        hostSession = play("Video");
        resume(AuthorSpaceActivity.class, null);
        XposedHelpers.callMethod(player, "pause");
        // Paused at 500 ms with speed 0, after the author page has resumed, which is the step that
        // hands the card over.
        state(hostSession, PlaybackState.STATE_PAUSED, 500);
        assertNotEquals(hostSession.getSessionToken(), cardToken());
    }

    /**
     * idleFor moves Robolectric's paused main-looper clock forward and runs every task due in that
     * span, so work the card posts with a delay has run before the asserts.
     */
    private void waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theCardDrivesTheRememberedPlayerAndHoldsItsRelease() throws Throwable {
        IjkMediaPlayer player = new IjkMediaPlayer(60000);
        pauseOnAuthorPage(player);
        MediaController authorCard = cardController();
        // play put a duration of 0 into the host metadata, so the 60000 the card shows matches the
        // player's own duration.
        assertEquals(60000, authorCard.getMetadata().getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PAUSED, authorCard.getPlaybackState().getState());

        XposedHelpers.callMethod(player, "release");
        // A released player would throw here; isPlaying returning false shows the host's release
        // was held back while the card remembers the player.
        assertFalse(player.isPlaying());
        authorCard.getTransportControls().play();
        waitFor(250);
        assertTrue(player.isPlaying());
        assertEquals(PlaybackState.STATE_PLAYING, authorCard.getPlaybackState().getState());
        authorCard.getTransportControls().pause();
        waitFor(250);
        assertFalse(player.isPlaying());

        resume(UnitedBizDetailsActivity.class, null);
        // Returning to the video page carries out the held release, so the player now throws.
        assertThrows(IllegalStateException.class, player::isPlaying);
        resume(UnitedBizDetailsActivity.class, null);
        // After a further resume of the video page the card is backed by the host session again.
        assertEquals(hostSession.getSessionToken(), cardToken());
    }

    @Test
    public void seekIsKeptInsideTheDurationAndIgnoredWithoutOne() throws Throwable {
        IjkMediaPlayer player = new IjkMediaPlayer(60000);
        pauseOnAuthorPage(player);
        MediaController.TransportControls controls = cardController().getTransportControls();
        // 90000 lies past the 60000 duration, so the position ends at 59999, one below the
        // duration, both in the player and in the card's state.
        controls.seekTo(90000);
        waitFor(1000);
        assertEquals(59999, player.getCurrentPosition());
        assertEquals(59999, cardController().getPlaybackState().getPosition());
        // A negative target ends at 0.
        controls.seekTo(-5);
        waitFor(1000);
        assertEquals(0, player.getCurrentPosition());

        // Clears the hook table mid-test so the second pauseOnAuthorPage loads the module afresh.
        clearHooks();
        // Duration 0 means unknown to this player, and the seek below then leaves its position
        // where it was.
        IjkMediaPlayer unknown = new IjkMediaPlayer(0);
        pauseOnAuthorPage(unknown);
        long before = unknown.getCurrentPosition();
        cardController().getTransportControls().seekTo(10);
        waitFor(1000);
        assertEquals(before, unknown.getCurrentPosition());
    }

    @Test
    public void playWhilePlayingPausesAndClearingReleasesOnce() throws Throwable {
        IjkMediaPlayer player = new IjkMediaPlayer(60000);
        pauseOnAuthorPage(player);
        // Started directly rather than through XposedHelpers.callMethod, so the player is already
        // playing when play is pressed, and the assert shows play then leaves it paused.
        player.start();
        cardController().getTransportControls().play();
        waitFor(250);
        assertFalse(player.isPlaying());

        XposedHelpers.callMethod(player, "release");
        // After the release call and a stopped state, the held release has been carried out, so
        // isPlaying throws.
        state(hostSession, PlaybackState.STATE_STOPPED, 0);
        assertThrows(IllegalStateException.class, player::isPlaying);
    }

    @Test
    public void playersStartedOnOtherPagesAreNotRemembered() throws Throwable {
        IjkMediaPlayer player = new IjkMediaPlayer(60000);
        pauseOnAuthorPage(player);
        IjkMediaPlayer other = new IjkMediaPlayer(30000);
        XposedHelpers.callMethod(other, "start");
        // A player started on the author page is released at once, as the throwing isPlaying
        // shows, and play still starts the first player.
        XposedHelpers.callMethod(other, "release");
        assertThrows(IllegalStateException.class, other::isPlaying);
        cardController().getTransportControls().play();
        waitFor(250);
        assertTrue(player.isPlaying());
    }
}

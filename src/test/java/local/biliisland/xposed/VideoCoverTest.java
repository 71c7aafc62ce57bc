/*
 * Checks the cover fetch: the cover for the video page's link replaces the 96-pixel placeholder in
 * the session, the duration the API reports reaches the author card, and links the fetch cannot
 * use keep the placeholder. Both tests start the API server before the module, and await polls
 * because the fetched result is applied on the main looper some time after play.
 */
package local.biliisland.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import com.bilibili.app.authorspace.ui.AuthorSpaceActivity;
import com.bilibili.ship.theseus.detail.UnitedBizDetailsActivity;

import de.robv.android.xposed.XposedHelpers;

import java.util.function.BooleanSupplier;

import local.biliisland.stubs.VideoApiServer;
import org.junit.Test;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoCoverTest extends HostHarness {
    private static Bitmap art(MediaSession session) {
        return session.getController().getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART);
    }

    /** Idles the main looper until the background fetch has been applied, or fails after 10 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Checks the condition, then fails if 10 s have passed, then idles the main looper so a
        // finished fetch is applied, then sleeps 50 ms before the next check.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    @Test
    public void theCoverReplacesThePlaceholderAndTheDurationFillsTheAuthorCard() throws Throwable {
        VideoApiServer.start();
        startModule();
        // The link names video 170001, the aid the fetch uses.
        resume(UnitedBizDetailsActivity.class, "bilibili://video/170001");
        IjkMediaPlayer player = new IjkMediaPlayer(0);
        XposedHelpers.callMethod(player, "start");
        MediaSession session = play("First video");
        // 32 pixels wide marks the fetched cover, against 96 for the placeholder.
        await(() -> art(session).getWidth() == 32);

        resume(AuthorSpaceActivity.class, null);
        XposedHelpers.callMethod(player, "pause");
        state(session, PlaybackState.STATE_PAUSED, 0);
        // The session's metadata had a duration of 0 and the player's is 0, so 125000 here comes
        // from the API answer for this aid.
        assertEquals(125000, cardController().getMetadata().getLong(MediaMetadata.METADATA_KEY_DURATION));

        // A link in the av?aid= form; the new metadata carries no art, so the second cover, 40
        // pixels wide, has to be fetched for aid 170002.
        resume(UnitedBizDetailsActivity.class, "bilibili://video/av?aid=170002");
        XposedHelpers.callMethod(session, "setMetadata", new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Second video").build());
        // Checked for null first, since the replaced metadata holds no art until the fetch lands.
        await(() -> art(session) != null && art(session).getWidth() == 40);
    }

    @Test
    public void badLinksUnknownVideosAndForeignCoversKeepThePlaceholder() throws Throwable {
        VideoApiServer.start();
        startModule();
        // Links: an https link rather than the bilibili scheme, an id with a letter, a 19-digit
        // id, an aid with no answer, and 170003, a video whose cover the test name calls foreign.
        for (String link : new String[] {"https://www.bilibili.com/video/170001", "bilibili://video/17x1",
                "bilibili://video/1234567890123456789", "bilibili://video/999", "bilibili://video/170003"}) {
            resume(UnitedBizDetailsActivity.class, link);
            MediaSession session = play("Video");
            // A fixed wait instead of await, since here the placeholder must stay and no change is
            // awaited.
            Thread.sleep(300);
            idle();
            // The link is the failure message, so a failing case names itself.
            assertEquals(link, 96, art(session).getWidth());
        }
    }
}

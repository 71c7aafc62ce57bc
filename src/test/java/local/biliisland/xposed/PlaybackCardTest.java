/*
 * Checks the card while playback stays on the video page: which session it follows, when it is
 * removed, which large icon it shows and where its title comes from. Each test installs the module
 * and resumes a page before sessions play, then reads the card back after each step.
 */
package local.biliisland.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.widget.TextView;

import com.bilibili.app.authorspace.ui.AuthorSpaceActivity;
import com.bilibili.ship.theseus.detail.UnitedBizDetailsActivity;

import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;

public class PlaybackCardTest extends HostHarness {
    @Test
    public void playingSessionOnTheVideoPageBecomesTheCard() throws Throwable {
        startModule();
        resume(UnitedBizDetailsActivity.class, null);
        MediaSession session = play("First video");
        Notification card = card();
        assertEquals("First video", title(card));
        // The card carries the playing session's own token, so the host session backs it directly.
        assertEquals(session.getSessionToken(), card.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class));
        assertNotNull(card.contentIntent);
        // play put no art in, yet the session now has art.
        assertNotNull(session.getController().getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART));

        // The new metadata holds only a title and replaces the old one; the card takes the new
        // title once the looper idles.
        XposedHelpers.callMethod(session, "setMetadata", new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Renamed").build());
        idle();
        assertEquals("Renamed", title(card()));
        state(session, PlaybackState.STATE_PAUSED, 2000);
        // A paused session keeps the card.
        assertNotNull(card());
    }

    @Test
    public void stoppedBufferingInactiveOrReleasedClearsTheCard() throws Throwable {
        startModule();
        resume(UnitedBizDetailsActivity.class, null);
        // Each round plays a fresh session, shows its card, then the stopped or buffering state
        // removes it.
        for (int state : new int[] {PlaybackState.STATE_STOPPED, PlaybackState.STATE_BUFFERING}) {
            MediaSession session = play("Video");
            assertNotNull(card());
            state(session, state, 0);
            assertNull(card());
        }
        // A session made inactive, and one released, each remove the card too.
        XposedHelpers.callMethod(play("Video"), "setActive", false);
        idle();
        assertNull(card());
        XposedHelpers.callMethod(play("Video"), "release");
        idle();
        assertNull(card());
    }

    @Test
    public void onlyTheVideoPagesPlayingSessionIsFollowed() throws Throwable {
        startModule();
        resume(AuthorSpaceActivity.class, null);
        play("Elsewhere");
        // A session playing while the author page is resumed gives no card.
        assertNull(card());
        resume(UnitedBizDetailsActivity.class, null);
        MediaSession metadataOnly = new MediaSession(host, "other");
        XposedHelpers.callMethod(metadataOnly, "setActive", true);
        // Active, with a title, but never given a playback state, so no card.
        XposedHelpers.callMethod(metadataOnly, "setMetadata", new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Other").build());
        idle();
        assertNull(card());
        // Of two playing sessions the card follows the one that played last, by title and by
        // token.
        play("First");
        MediaSession second = play("Second");
        assertEquals("Second", title(card()));
        assertEquals(second.getSessionToken(), cardToken());
    }

    @Test
    public void sessionArtIsKeptElseThePlaceholderIsUsed() throws Throwable {
        startModule();
        resume(UnitedBizDetailsActivity.class, null);
        // An 8 by 8 green bitmap set as the display icon.
        Bitmap own = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        own.eraseColor(0xff00ff00);
        MediaSession session = new MediaSession(host, "host player");
        XposedHelpers.callMethod(session, "setActive", true);
        XposedHelpers.callMethod(session, "setMetadata", new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "With art").putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, own).build());
        state(session, PlaybackState.STATE_PLAYING, 0);
        // The card's large icon has the same pixels as the session's own icon, and the session
        // keeps that very object, so own art is kept rather than replaced.
        assertTrue(own.sameAs(card().getLargeIcon().getBitmap()));
        assertSame(own, session.getController().getMetadata().getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON));

        // The placeholder is drawn from the host's icon at 96 pixels and written back into the session.
        Bitmap placeholder = play("Without art").getController().getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART);
        assertEquals(96, placeholder.getWidth());
        assertNotNull(card().getLargeIcon());
    }

    @Test
    public void titleComesFromTheVideoPageWhenTheMetadataHasNone() throws Throwable {
        startModule();
        UnitedBizDetailsActivity page = resume(UnitedBizDetailsActivity.class, null);
        // The title view is found by the "title" id in the host package, the id the video page
        // gives it.
        TextView title = page.findViewById(host.getResources().getIdentifier("title", "id", HOST));
        // Text of two spaces counts as no title: with no title in the metadata either, no card is
        // posted.
        title.setText("  ");
        play(null);
        assertNull(card());
        title.setText("From the page");
        play(null);
        // With text on the page, the card takes its title from there.
        assertEquals("From the page", title(card()));
    }
}

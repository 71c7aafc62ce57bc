/*
 * Base for the module tests: before each test the hook table is emptied and the Robolectric
 * application taken, then helpers install the module, resume a page, make a session play or change
 * state, and read the card back from the notification manager. resume and state idle the main
 * looper before returning, and play goes through state, so asserts after them see work the module
 * posted.
 */
package local.biliisland.xposed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;

import de.robv.android.xposed.XposedHelpers;

import java.util.Map;

import local.biliisland.stubs.ShadowHostMediaSession;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The host's part, as the example does it: the framework's start, then calls through the hooks. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostHarness {
    /**
     * Used as both package and process name in startModule; LoadAndAttachTest shows a ":web"
     * process or another package stays unhooked.
     */
    static final String HOST = "com.bilibili.app.in";
    /**
     * The notification id the card is looked up under.
     */
    static final int CARD = 0x42494c49;
    Application host;

    @Before
    public void clearHooks() {
        // The framework stand-in keeps its hooks in a static map, which outlives one test here.
        ReflectionHelpers.<Map<?, ?>>getStaticField(XposedHelpers.class, "HOOKS").clear();
        // Taken again in each test, since Robolectric gives every test its own application.
        host = RuntimeEnvironment.getApplication();
    }

    void startModule() throws Throwable {
        // Same name for package and process, which is the case LoadAndAttachTest shows gets
        // hooked.
        XposedHelpers.loadPackage(HOST, HOST, getClass().getClassLoader());
        XposedHelpers.callMethod(new Application(), "attach", host);
    }

    <T extends Activity> T resume(Class<T> page, String link) {
        Intent intent = new Intent(host, page);
        // A null link leaves the intent without data, as most tests use it.
        if (link != null) intent.setData(android.net.Uri.parse(link));
        T activity = Robolectric.buildActivity(page, intent).setup().get();
        // setup has already resumed the page; onPostResume is called again through
        // XposedHelpers.callMethod, the way hooked calls are made here, then the looper is idled.
        XposedHelpers.callMethod(activity, "onPostResume");
        idle();
        return activity;
    }

    MediaSession play(String title) {
        MediaSession session = new MediaSession(host, "host player");
        XposedHelpers.callMethod(session, "setActive", true);
        // The duration is always 0 here, so a duration the card shows has to come from elsewhere,
        // such as the player's 60000 in AuthorPageTest or the 125000 in VideoCoverTest; a null
        // title leaves the key out.
        MediaMetadata.Builder metadata = new MediaMetadata.Builder().putLong(MediaMetadata.METADATA_KEY_DURATION, 0);
        if (title != null) metadata.putString(MediaMetadata.METADATA_KEY_TITLE, title);
        XposedHelpers.callMethod(session, "setMetadata", metadata.build());
        // Playing at position 1000 with speed 1.
        state(session, PlaybackState.STATE_PLAYING, 1000);
        return session;
    }

    void state(MediaSession session, int state, long position) {
        XposedHelpers.callMethod(session, "setPlaybackState",
            new PlaybackState.Builder().setState(state, position, state == PlaybackState.STATE_PLAYING ? 1 : 0).build());
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification card() {
        // Null when no notification with the card's id is posted.
        return shadowOf(host.getSystemService(NotificationManager.class)).getNotification(CARD);
    }

    MediaSession.Token cardToken() {
        return card().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class);
    }

    /** The card's session as the system UI reaches it, through the token the card carries. */
    MediaController cardController() {
        return ShadowHostMediaSession.controllerFor(cardToken());
    }

    static String title(Notification card) {
        // String.valueOf turns a missing title into the text "null".
        return String.valueOf(card.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}

/*
 * Checks load and attach: attach creates the playback channel with low importance and cancels a
 * card left from before, while a second process, another package or host version 3.20.0 gives no
 * channel and no card, the version case even with hooks installed.
 */
package local.biliisland.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.bilibili.ship.theseus.detail.UnitedBizDetailsActivity;

import de.robv.android.xposed.XposedHelpers;

import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class LoadAndAttachTest extends HostHarness {
    @Test
    public void attachMakesTheChannelAndCancelsALeftoverCard() throws Throwable {
        NotificationManager manager = host.getSystemService(NotificationManager.class);
        // Posts under the card's id on channel "old" before the module starts; a small icon is
        // given so the notification can be built and posted.
        manager.notify(CARD, new Notification.Builder(host, "old").setSmallIcon(1).build());
        startModule();
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("local_bili_island_playback").getImportance());
        assertNull(card());
    }

    @Test
    public void otherProcessesAndVersionsStayUnhooked() throws Throwable {
        // Read straight from the hook table, which clearHooks has emptied before this test.
        Map<?, ?> hooks = ReflectionHelpers.getStaticField(XposedHelpers.class, "HOOKS");
        // Right package but a ":web" process name.
        XposedHelpers.loadPackage(HOST, HOST + ":web", getClass().getClassLoader());
        XposedHelpers.loadPackage("com.example.other", "com.example.other", getClass().getClassLoader());
        assertTrue(hooks.isEmpty());

        // Changes the version Robolectric reports for the host package before the module loads.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(HOST).versionName = "3.20.0";
        startModule();
        // Hooks are installed for this version, yet the next asserts show no channel and no card
        // after a page resume and a playing session.
        assertFalse(hooks.isEmpty());
        assertNull(host.getSystemService(NotificationManager.class).getNotificationChannel("local_bili_island_playback"));
        resume(UnitedBizDetailsActivity.class, null);
        play("Video");
        assertNull(card());
    }
}

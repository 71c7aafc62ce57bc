/*
 * Runs as an Xposed hook inside the host app's main process and mirrors its media playback into
 * one ongoing MediaStyle notification, the card. The Application.attach hook sets up the context,
 * the main-thread handler, the resume intent and the channel. The MediaSession hooks post
 * refreshCard to that handler, where updateCard decides which session the card shows. The
 * activity-resume hook tracks whether the video detail page or the author page is in front, and
 * the IjkMediaPlayer hooks remember the video's player and can hold back its release. While
 * playback is paused on the author page, the card is backed by a module-owned session that drives
 * the remembered player by reflection, and a background thread fetches the video's cover and
 * duration.
 */
package local.biliisland.xposed;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class PlaybackModule implements IXposedHookLoadPackage {
    private static final String TAG = "BiliIslandNative";
    private static final String PACKAGE = "com.bilibili.app.in";
    private static final String CHANNEL = "local_bili_island_playback";
    /**
     * Notification id used by every notify and cancel, so each publish replaces the single card
     * instead of adding another.
     */
    private static final int CARD = 0x42494c49;
    private static final String VIDEO_ACTIVITY = "com.bilibili.ship.theseus.detail.UnitedBizDetailsActivity";

    private Context context;
    private Handler handler;
    /**
     * Session the card is currently built from. It is set only in updateCard and cleared only by
     * clearCard.
     */
    private MediaSession current;
    /**
     * Session seen playing while the video page was in front but not yet published; updateCard
     * promotes it to current.
     */
    private MediaSession pending;
    /**
     * Module-owned session shown in place of the host session while paused on the author page;
     * updateHook ignores its own updates.
     */
    private MediaSession authorCard;
    /**
     * Last player instance that started or paused while the video page was the last resumed
     * activity; reflective commands target it.
     */
    private Object videoPlayer;
    /**
     * Player whose release call was suppressed. It is released later by releaseRetainedPlayer, at
     * most once.
     */
    private Object deferredRelease;
    private boolean inAuthorSpace;
    private PendingIntent resumeApp;
    /**
     * Weak, so a finished activity can still be collected. It is null unless the last resumed
     * activity was the video page.
     */
    private WeakReference<Activity> videoPage = new WeakReference<>(null);
    /**
     * Launcher icon drawn once and cached; it serves as the placeholder and as the reference for
     * pixel comparison in ensureCardArtwork.
     */
    private Bitmap appArtwork;
    private Bitmap videoArtwork;
    /**
     * Id of the video whose cover and duration are being fetched or held; background results for
     * any other id are discarded.
     */
    private String artworkAid;
    /**
     * Milliseconds, or 0 while unknown; reset whenever a new id is requested.
     */
    private long videoDuration;

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) {
        // Only the process whose name equals the package is hooked, so the app's other processes
        // run unmodified.
        if (!PACKAGE.equals(param.packageName) || !PACKAGE.equals(param.processName)) return;
        XposedHelpers.findAndHookMethod(Application.class, "attach", Context.class, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam hook) throws PackageManager.NameNotFoundException {
                Context hostContext = (Context) hook.args[0];
                PackageInfo hostInfo = hostContext.getPackageManager().getPackageInfo(PACKAGE, 0);
                // On any other version name, context and handler stay null, so every other hook
                // finds its guard unmet and does nothing.
                if (!"3.19.2".equals(hostInfo.versionName)) return;
                context = hostContext;
                handler = new Handler(Looper.getMainLooper());
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(PACKAGE);
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // A fixed request code with FLAG_UPDATE_CURRENT keeps one reusable
                    // PendingIntent; tapping the card brings the existing task forward.
                    resumeApp = PendingIntent.getActivity(context, 0x2081, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }
                manager().createNotificationChannel(new NotificationChannel(CHANNEL, "超级岛播放", NotificationManager.IMPORTANCE_LOW));
                // Removes a card left behind by an earlier process of the app.
                manager().cancel(CARD);
                Log.i(TAG, "Attached to Bilibili 3.19.2");
            }
        });
        XposedHelpers.findAndHookMethod(Activity.class, "onPostResume", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam hook) {
                if (handler == null) return;
                Activity activity = (Activity) hook.thisObject;
                // Compares exact class names, so subclasses of these activities are not matched.
                boolean actualVideoPage = VIDEO_ACTIVITY.equals(activity.getClass().getName());
                inAuthorSpace = "com.bilibili.app.authorspace.ui.AuthorSpaceActivity".equals(activity.getClass().getName());
                // Rewritten on every resume, so resuming any other activity clears the video page
                // reference.
                videoPage = new WeakReference<>(actualVideoPage ? activity : null);
                if (actualVideoPage) {
                    // Returning to the video page ends author-page mode: the substitute session is
                    // dropped and the held-back player is finally released.
                    releaseAuthorCard();
                    releaseRetainedPlayer();
                    loadVideoArtwork(activity.getIntent().getData());
                }
                if (current != null) refreshCard(current, false);
                // Pending sessions are refreshed only here because their title fallback needs the
                // video page.
                if (actualVideoPage && pending != null) refreshCard(pending, false);
            }
        });
        try {
            Class<?> player = param.classLoader.loadClass("tv.danmaku.ijk.media.player.IjkMediaPlayer");
            XposedHelpers.findAndHookMethod(player, "start", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam hook) {
                    // The instance is captured only while the video page is in front, so players
                    // started elsewhere do not replace it.
                    if (videoPage.get() != null && !inAuthorSpace) videoPlayer = hook.thisObject;
                }
            });
            XposedHelpers.findAndHookMethod(player, "pause", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam hook) {
                    // Captured before pause runs, so the instance is remembered even if pause
                    // itself fails.
                    if (videoPage.get() != null && !inAuthorSpace) videoPlayer = hook.thisObject;
                }
            });
            XposedHelpers.findAndHookMethod(player, "release", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam hook) {
                    // Keep the video player alive while its card is still shown on the author page.
                    if (inAuthorSpace && hook.thisObject == videoPlayer && current != null) {
                        // Setting a result in a before-hook skips the real release, and the player
                        // is parked in deferredRelease.
                        deferredRelease = hook.thisObject;
                        hook.setResult(null);
                    }
                }
            });
        } catch (ClassNotFoundException | NoSuchMethodError error) {
            Log.w(TAG, "Original video player unavailable", error);
        }
        // Only playback-state updates pass true, and only those can make a session pending.
        XposedHelpers.findAndHookMethod(MediaSession.class, "setPlaybackState", PlaybackState.class, updateHook(true));
        XposedHelpers.findAndHookMethod(MediaSession.class, "setMetadata", MediaMetadata.class, updateHook(false));
        XposedHelpers.findAndHookMethod(MediaSession.class, "setActive", boolean.class, updateHook(false));
        XposedHelpers.findAndHookMethod(MediaSession.class, "release", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam hook) {
                if (handler == null) return;
                // Posted to the main thread so it is ordered after refreshes already queued for
                // the same session.
                handler.post(() -> {
                    if (pending == hook.thisObject) pending = null;
                    if (current == hook.thisObject) clearCard();
                });
            }
        });
    }

    private XC_MethodHook updateHook(boolean stateUpdate) {
        return new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam hook) {
                if (handler == null) return;
                MediaSession session = (MediaSession) hook.thisObject;
                // Skips the module's own session; without this, the setMetadata and
                // setPlaybackState calls in authorSession would feed back into refreshCard.
                if (session == authorCard) return;
                handler.post(() -> refreshCard(session, stateUpdate));
            }
        };
    }

    /**
     * Runs inside posted runnables on the host's main thread, where an uncaught exception would
     * end the app's process, so failures are only logged.
     */
    private void refreshCard(MediaSession session, boolean stateUpdate) {
        try {
            updateCard(session, stateUpdate);
        } catch (RuntimeException error) {
            Log.w(TAG, "Media card update failed", error);
        }
    }

    private void updateCard(MediaSession session, boolean stateUpdate) {
        MediaController controller = session.getController();
        PlaybackState state = controller.getPlaybackState();
        // The only path into pending: an active session reporting playing, through a state update,
        // while the video page is in front.
        if (stateUpdate && session.isActive() && state != null && state.getState() == PlaybackState.STATE_PLAYING && videoPage.get() != null) {
            pending = session;
        }
        // Only playing or paused counts. Buffering, stopped, none or inactive state removes the
        // session, and clears the card if it was current.
        boolean active = session.isActive()
            && state != null
            && (state.getState() == PlaybackState.STATE_PLAYING || state.getState() == PlaybackState.STATE_PAUSED);
        if (!active) {
            if (pending == session) pending = null;
            if (current == session) clearCard();
            return;
        }
        // Sessions that are neither current nor pending are ignored, so the card follows one video
        // session.
        if (current != session && pending != session) return;

        MediaMetadata metadata = controller.getMetadata();
        MediaMetadata original = metadata;
        CharSequence title = metadata == null ? null : metadata.getDescription().getTitle();
        // With no usable title, only the pending session on the video page is given one, taken
        // from that page's view with resource id "title"; an empty text means no card.
        if (title == null || title.toString().trim().isEmpty()) {
            Activity page = videoPage.get();
            if (page == null || session != pending) return;
            int id = context.getResources().getIdentifier("title", "id", PACKAGE);
            TextView view = page.findViewById(id);
            if (view == null) return;
            String text = view.getText().toString().trim();
            title = text;
            if (text.isEmpty()) return;
            // The fallback metadata holds only the title, so its duration reads as 0 and
            // authorSession relies on the player or the fetched duration.
            metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, text)
                .build();
        }

        metadata = ensureCardArtwork(metadata);
        // Writing back triggers the setMetadata hook once more; on that pass the artwork is
        // already present, ensureCardArtwork returns its input and no further write happens.
        if (metadata != original) session.setMetadata(metadata);
        current = session;
        if (pending == session) pending = null;
        // The launch intent is preferred; the session's own activity is used only when no launch
        // intent existed.
        PendingIntent content = resumeApp != null ? resumeApp : controller.getSessionActivity();
        // Example: on the author page the host session reports paused, so the card switches to
        // authorCard, whose callbacks drive the remembered player; when playing, the host session
        // is shown directly.
        MediaSession presented = inAuthorSpace && state.getState() == PlaybackState.STATE_PAUSED
            ? authorSession(metadata, state)
            : session;
        publishCard(presented, title, content);
    }

    private void publishCard(MediaSession session, CharSequence title, PendingIntent content) {
        MediaMetadata displayed = session.getController().getMetadata();
        // The large icon comes from the presented session's metadata, falling back to the
        // placeholder when it has no icon.
        Bitmap icon = displayed == null ? null : displayed.getDescription().getIconBitmap();
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(title)
            .setLargeIcon(icon == null ? placeholderArt() : icon)
            .setContentIntent(content)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()));
        manager().notify(CARD, builder.build());
    }

    private MediaSession authorSession(MediaMetadata source, PlaybackState state) {
        // Created once and reused until releaseAuthorCard; its callbacks are delivered on the main
        // handler.
        if (authorCard == null) {
            authorCard = new MediaSession(context, "Bilibili author-page playback");
            authorCard.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    controlVideoPlayer(true);
                }

                @Override
                public void onPause() {
                    controlVideoPlayer(false);
                }

                @Override
                public void onSeekTo(long position) {
                    seekVideoPlayer(position);
                }
            }, handler);
            authorCard.setActive(true);
        }
        authorCard.setSessionActivity(resumeApp);
        long duration = source.getLong(MediaMetadata.METADATA_KEY_DURATION);
        // Duration order is the player's getDuration when positive, then the fetched
        // videoDuration, then the metadata value. Example: metadata 0, player 0, videoDuration
        // 125000 gives 125000 written into the metadata.
        long actual = playerTime("getDuration", duration);
        if (actual <= 0) actual = videoDuration;
        if (actual > 0 && actual != duration) {
            source = new MediaMetadata.Builder(source)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, actual)
                .build();
        }
        authorCard.setMetadata(source);
        // The initial paused state is set only once per session; after that, syncRetainedPlayback
        // writes its states.
        if (authorCard.getController().getPlaybackState() == null) {
            // Position comes from the player when positive, otherwise from the host session's last
            // reported position.
            long position = playerTime("getCurrentPosition", state.getPosition());
            authorCard.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY_PAUSE)
                .setState(PlaybackState.STATE_PAUSED, position, 0)
                .build());
        }
        return authorCard;
    }

    private long playerTime(String method, long fallback) {
        Object player = videoPlayer;
        if (player == null) return fallback;
        try {
            long value = ((Number) player.getClass().getMethod(method).invoke(player)).longValue();
            // Zero, negative or failed reflective reads all give the fallback.
            return value > 0 ? value : fallback;
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    private void controlVideoPlayer(boolean play) {
        Object player = videoPlayer;
        MediaSession session = authorCard;
        if (player == null || session == null) {
            Log.i(TAG, "No retained video player for the media command");
            return;
        }
        try {
            boolean playing = (boolean) player.getClass().getMethod("isPlaying").invoke(player);
            // A pause request always calls pause; a play request calls start only when the player
            // is not playing, and calls pause otherwise.
            Method method = player.getClass().getMethod(play && !playing ? "start" : "pause");
            method.invoke(player);
            // The player does not report to authorCard, so its state is read back after 250 ms and
            // the card is republished.
            handler.postDelayed(() -> syncRetainedPlayback(session, player), 250);
        } catch (ReflectiveOperationException error) {
            Log.w(TAG, "Could not control retained video player", error);
        }
    }

    private void seekVideoPlayer(long position) {
        Object player = videoPlayer;
        MediaSession session = authorCard;
        if (player == null || session == null) return;
        try {
            long duration = playerTime("getDuration", videoDuration);
            if (duration <= 0) return;
            // Example: with a duration of 60000, a request for 90000 becomes 59999 and a negative
            // one becomes 0; a duration of 0 or less cancels the seek.
            position = Math.max(0, Math.min(position, duration - 1));
            Method seek = player.getClass().getMethod("seekTo", long.class);
            seek.invoke(player, position);
            // State is read back twice; the later read, at 1000 ms, leaves the card at the
            // player's position at that time.
            handler.postDelayed(() -> syncRetainedPlayback(session, player), 350);
            handler.postDelayed(() -> syncRetainedPlayback(session, player), 1000);
        } catch (ReflectiveOperationException error) {
            Log.w(TAG, "Could not seek retained video player", error);
        }
    }

    private void syncRetainedPlayback(MediaSession session, Object player) {
        // Skips stale runnables whose session or player has been replaced since they were
        // scheduled.
        if (authorCard != session || videoPlayer != player) return;
        try {
            boolean playing = (boolean) player.getClass().getMethod("isPlaying").invoke(player);
            long position = ((Number) player.getClass().getMethod("getCurrentPosition").invoke(player)).longValue();
            // Offers pause while playing and play while paused; playback speed is 1 or 0 to match.
            long actions = PlaybackState.ACTION_PLAY_PAUSE
                | (playing ? PlaybackState.ACTION_PAUSE : PlaybackState.ACTION_PLAY)
                | PlaybackState.ACTION_SEEK_TO;
            session.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                    Math.max(0, position), playing ? 1 : 0)
                .build());
            MediaMetadata metadata = session.getController().getMetadata();
            if (metadata != null) {
                // Republished because publishCard reads title and icon from this session's
                // metadata.
                publishCard(session, metadata.getDescription().getTitle(), resumeApp);
            }
        } catch (ReflectiveOperationException error) {
            Log.w(TAG, "Could not read retained video player state", error);
        }
    }

    private void releaseRetainedPlayer() {
        Object player = deferredRelease;
        // Cleared before calling release, so the player is released at most once.
        deferredRelease = null;
        if (player == null) return;
        try {
            player.getClass().getMethod("release").invoke(player);
        } catch (ReflectiveOperationException error) {
            Log.w(TAG, "Could not release retained player", error);
        }
    }

    private void releaseAuthorCard() {
        if (authorCard == null) return;
        authorCard.release();
        authorCard = null;
    }

    private void loadVideoArtwork(Uri link) {
        // Only links with this scheme are used. The id comes from the aid query parameter,
        // otherwise from the last path segment, and must be 1 to 18 digits; repeating the last id
        // skips the fetch.
        if (link == null || !"bilibili".equals(link.getScheme())) return;
        String aid = link.getQueryParameter("aid");
        if (aid == null) aid = link.getLastPathSegment();
        if (aid == null || !aid.matches("[0-9]{1,18}") || aid.equals(artworkAid)) return;
        artworkAid = aid;
        // Cleared at once so the previous video's cover and duration are not shown for the new id.
        videoArtwork = null;
        videoDuration = 0;
        String requestedAid = aid;
        new Thread(() -> {
            try {
                URL info = new URL("https://api.bilibili.com/x/web-interface/view?aid=" + requestedAid);
                JSONObject json = new JSONObject(new String(readArtworkResponse(info, 1024 * 1024), StandardCharsets.UTF_8));
                JSONObject data = json.getJSONObject("data");
                // Scaled by 1000 to the milliseconds used elsewhere; optLong gives 0 when the
                // field is missing, which leaves the duration unknown.
                long duration = data.optLong("duration") * 1000;
                handler.post(() -> {
                    // Applied on the main thread, and only if no other id was requested in the
                    // meantime.
                    if (!requestedAid.equals(artworkAid)) return;
                    videoDuration = duration;
                    // Refreshed only when authorCard exists, because only the author-page path
                    // reads videoDuration.
                    if (current != null && authorCard != null) refreshCard(current, false);
                });
                Uri picture = Uri.parse(data.getString("pic"));
                String host = picture.getHost();
                // Covers are loaded only from hosts matching this pattern, and the scheme is
                // forced to https.
                if (host == null || !host.matches("i[0-9]+\\.hdslb\\.com")) return;
                byte[] bytes = readArtworkResponse(new URL(picture.buildUpon().scheme("https").build().toString()), 2 * 1024 * 1024);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Halves each dimension; for example, a 1280x720 cover decodes to 640x360.
                options.inSampleSize = 2;
                Bitmap artwork = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (artwork == null) return;
                handler.post(() -> {
                    if (!requestedAid.equals(artworkAid)) return;
                    videoArtwork = artwork;
                    if (current != null) refreshCard(current, false);
                });
            } catch (Exception error) {
                Log.i(TAG, "Video cover unavailable", error);
            }
        }, "BiliIslandArtwork").start();
    }

    private byte[] readArtworkResponse(URL url, int maximumBytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so the response comes from the requested host only.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(2500);
        try (InputStream source = connection.getInputStream()) {
            ByteArrayOutputStream target = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = source.read(buffer)) != -1;) {
                // Checked before each write. Example: with 1048000 bytes held and 8192 more read
                // against a 1048576 cap, the IOException ends the fetch, and the thread only logs
                // it.
                if (target.size() + read > maximumBytes) {
                    throw new IOException("Artwork response too large");
                }
                target.write(buffer, 0, read);
            }
            return target.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private MediaMetadata ensureCardArtwork(MediaMetadata metadata) {
        Bitmap existing = metadata.getDescription().getIconBitmap();
        // Keep the session's own artwork unless it is only the placeholder and the video cover is available.
        if (existing != null && (videoArtwork == null || appArtwork == null || !existing.sameAs(appArtwork))) {
            return metadata;
        }
        Bitmap artwork = videoArtwork != null ? videoArtwork : placeholderArt();
        return new MediaMetadata.Builder(metadata)
            .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, artwork)
            .putBitmap(MediaMetadata.METADATA_KEY_ART, artwork)
            .build();
    }

    private Bitmap placeholderArt() {
        if (appArtwork == null) {
            Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
            // Drawn once at 96x96 and cached; the same bitmap is also the reference for the sameAs
            // check.
            appArtwork = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, 96, 96);
            icon.draw(new Canvas(appArtwork));
        }
        return appArtwork;
    }

    private void clearCard() {
        // Current is cleared before the release below, so the player release hook's condition
        // fails and the release is not held back again.
        current = null;
        videoPlayer = null;
        releaseRetainedPlayer();
        releaseAuthorCard();
        manager().cancel(CARD);
    }

    private NotificationManager manager() {
        return context.getSystemService(NotificationManager.class);
    }
}

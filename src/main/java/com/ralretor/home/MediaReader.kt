/*
 * Reads the active media session once Notification Access is granted, and offers it as JSON,
 * transport commands and a way to open the playing app. Every call except ask goes through
 * controller(), which re-checks access each time and picks a session. json() keeps the last track
 * key and its encoded album art in two fields, so repeated polling only re-encodes art when
 * package, title or artist change.
 */
package com.ralretor.home

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/**
 * Reads "now playing" from the active media session. Needs Notification Access —
 * [ask] opens the system settings screen for the user to grant it.
 */
class MediaReader(private val ctx: Context) {

    /**
     * artKey and artData change together, only inside json(); artData is the art for the track
     * named by artKey.
     */
    private var artKey = ""
    private var artData = ""

    fun allowed(): Boolean = try {
        val s = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners") ?: ""
        // The setting is a colon-separated list of flattened component names. Any entry from this
        // package counts as granted, whichever component it names. Unparseable entries yield null
        // and never match.
        s.split(':').any { c -> ComponentName.unflattenFromString(c)?.packageName == ctx.packageName }
    } catch (e: Exception) { false }

    fun ask(activity: Activity) {
        // Deep-link to exactly this app's toggle (Android 11+), else the list.
        val attempts = ArrayList<Intent>()
        if (android.os.Build.VERSION.SDK_INT >= 30)
            attempts.add(Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                    ComponentName(ctx, MediaListener::class.java).flattenToString()))
        attempts.add(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
        attempts.add(Intent(android.provider.Settings.ACTION_SETTINGS))
        for (intent in attempts) {
            // The first intent that starts returns at once. One that throws, for example when no
            // activity handles it, falls through to the next. If all three fail, nothing happens.
            try { activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return }
            catch (e: Exception) {}
        }
    }

    private fun controller(): android.media.session.MediaController? {
        if (!allowed()) return null
        val mgr = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as? MediaSessionManager ?: return null
        val sessions = try {
            // If this throws, for example because access was revoked after allowed() passed, the
            // reader acts as if no session exists.
            mgr.getActiveSessions(ComponentName(ctx, MediaListener::class.java))
        } catch (e: Exception) { return null }
        if (sessions.isEmpty()) return null
        // Prefer a session that's actually playing; else the first one.
        return sessions.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: sessions[0]
    }

    /** JSON describing the current media session for the phone UI. */
    fun json(): String {
        val o = JSONObject().put("perm", allowed())
        val c = controller() ?: return o.put("has", false).toString()
        val md = c.metadata
        val pb = c.playbackState
        val title = md?.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE) ?: ""
        val artist = md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: md?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
            ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE) ?: ""
        val app = try {
            val pm = ctx.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(c.packageName, 0)).toString()
        } catch (e: Exception) { "" }

        // A session without title or artist still reports pkg and app, but with has false.
        o.put("has", title.isNotEmpty() || artist.isNotEmpty())
            .put("title", title).put("artist", artist).put("app", app)
            .put("pkg", c.packageName)
            .put("playing", pb?.state == PlaybackState.STATE_PLAYING)

        // Position: extrapolate from last update when playing.
        if (pb != null && pb.position >= 0) {
            var pos = pb.position
            if (pb.state == PlaybackState.STATE_PLAYING && pb.lastPositionUpdateTime > 0) {
                val dt = android.os.SystemClock.elapsedRealtime() - pb.lastPositionUpdateTime
                // For example, a position of 60000 ms last updated 2000 ms ago at speed 1.5
                // becomes 63000 ms.
                pos += (dt * pb.playbackSpeed).toLong()
            }
            o.put("pos", pos)
        }
        val dur = md?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        if (dur > 0) o.put("dur", dur)

        // Album art — only re-encode when the track changes.
        val key = "${c.packageName}|$title|$artist"
        if (key != artKey) {
            artKey = key
            artData = try {
                val bmp: Bitmap? = md?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                    ?: md?.getBitmap(MediaMetadata.METADATA_KEY_ART)
                if (bmp != null) {
                    val w = 160
                    // The height keeps the aspect ratio, so 640x480 art becomes 160x120. maxOf
                    // stops a zero width from dividing by zero.
                    val h = bmp.height * w / maxOf(1, bmp.width)
                    val s = Bitmap.createScaledBitmap(bmp, w, h, true)
                    val os = ByteArrayOutputStream()
                    s.compress(Bitmap.CompressFormat.JPEG, 82, os)
                    // createScaledBitmap can return the source bitmap itself. Only a new copy is
                    // recycled, so the session's own bitmap stays usable.
                    if (s != bmp) s.recycle()
                    "data:image/jpeg;base64," +
                        Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
                } else ""
            } catch (e: Exception) { "" }
        }
        // The key's hash lets the UI see that the art changed without comparing the long data
        // string.
        o.put("art", artData).put("artKey", key.hashCode())
        return o.toString()
    }

    fun cmd(op: String): Boolean {
        val c = controller() ?: return false
        val tc = c.transportControls
        when (op) {
            "pp" -> {
                // Any state other than playing, such as paused or buffering, leads to play().
                val playing = c.playbackState?.state == PlaybackState.STATE_PLAYING
                if (playing) tc.pause() else tc.play()
            }
            "next" -> tc.skipToNext()
            "prev" -> tc.skipToPrevious()
            else -> return false
        }
        // True only means a known command was sent, not that the player obeyed it.
        return true
    }

    /** Open the media app (via its session's activity, else its launch intent). */
    fun open(activity: Activity): Boolean {
        val c = controller() ?: return false
        return try {
            // A null sessionActivity throws here. It then takes the same fallback as a failed
            // send: the package's launch intent.
            c.sessionActivity!!.send()
            true
        } catch (e: Exception) {
            val launch = ctx.packageManager.getLaunchIntentForPackage(c.packageName) ?: return false
            try { activity.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }
            catch (e2: Exception) { false }
        }
    }
}

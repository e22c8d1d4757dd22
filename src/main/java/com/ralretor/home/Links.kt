package com.ralretor.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Navigation and web link intents: we try the package-targeted deep link and fall
 *  back to a generic VIEW intent or a fallback URL, and return the outcome so the
 *  UI can show a clear message. */
object Links {
    private fun installed(ctx: Context, pkg: String): Boolean = try {
        ctx.packageManager.getPackageInfo(pkg, 0); true
    } catch (_: Exception) { false }

    /** Returns "app" (opened in the target app), "web" (opened as a web link or via
     *  fallback URL), or "fail" (nothing could open). */
    fun open(a: Activity, url: String, fallback: String): String {
        val uri = try { Uri.parse(url) } catch (_: Exception) { null }
        if (uri != null) {
            val pkg = when {
                url.startsWith("google.navigation:") -> "com.google.android.apps.maps"
                url.contains("waze.com/ul") || url.startsWith("waze:") -> "com.waze"
                else -> null
            }
            val candidates = buildList {
                if (pkg != null && installed(a, pkg)) add(Intent(Intent.ACTION_VIEW, uri).setPackage(pkg))
                // The generic intent is only added for unknown schemes or http links. A
                // google.navigation: link with Maps missing gets no candidate and goes to the
                // fallback.
                if (pkg == null || url.startsWith("http")) add(Intent(Intent.ACTION_VIEW, uri))
            }
            for (intent in candidates) {
                // Only intents that resolve are started, so an unhandled link falls through to the
                // next candidate or the fallback.
                if (intent.resolveActivity(a.packageManager) != null) {
                    try {
                        a.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        // "web" only for the untargeted http intent. A targeted intent or a
                        // generic non-http link counts as "app".
                        return if (intent.`package` == null && url.startsWith("http")) "web" else "app"
                    } catch (_: Exception) {}
                }
            }
        }
        // An empty fallback means no second try: the result is "fail".
        if (fallback.isNotEmpty()) {
            try {
                val w = Intent(Intent.ACTION_VIEW, Uri.parse(fallback)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (w.resolveActivity(a.packageManager) != null) { a.startActivity(w); return "web" }
            } catch (_: Exception) {}
        }
        return "fail"
    }

    /** Opens the system share sheet with the given text. */
    fun share(a: Activity, text: String): Boolean {
        return try {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            a.startActivity(Intent.createChooser(send, "Share spot").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Exception) { false }
    }
}

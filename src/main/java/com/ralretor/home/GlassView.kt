/*
 * Draws a glass volume pill that sits on one screen edge and controls the music stream volume. Its
 * size and position come from the saved edge, position and glass settings, and the service sets
 * how far it is expanded. place() works out the pill's screen rectangle and fits the overlay
 * window around it, and onDraw() draws that rectangle relative to the window's origin. Touch input
 * drives three modes. A tap or swipe on the collapsed pill asks the service to expand it. Dragging
 * the expanded pill sets the volume. A 450 ms long press picks the pill up, and on release it
 * snaps to the nearest edge. load() should run before place() so that the edge, position and
 * screen size are filled in.
 */
package com.ralretor.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.Window
import android.view.WindowManager
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.min

class GlassView(
    ctx: Context,
    private val audio: AudioManager,
    private val svc: VolumeOverlayService,
) : View(ctx) {
    /**
     * place() still updates bounds and the window origin while this is null, but it only moves and
     * resizes the window once this is set.
     */
    var windowRef: Window? = null
    var expanded = false
    /**
     * Expansion progress written from outside. Above 0.015 the pill counts as visible, and above
     * 0.8 touches adjust the volume.
     */
    var p = 0f
    var blur = false
    /**
     * Set on ACTION_DOWN and cleared on UP or CANCEL. syncLevel() skips polling while it is set,
     * so the system level cannot overwrite the level the finger is choosing.
     */
    var touching = false
        private set

    private val dens = ctx.resources.displayMetrics.density
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop.toFloat()
    /**
     * Kept at least 1, so frac() and setFrom() never divide by or scale to zero.
     */
    private val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    private var level = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
    private var muted = false
    /**
     * Pixel scale from GlassGeom.unit(); 1.5 is used only until measureScreen() runs.
     */
    private var unit = 1.5f
    private var screenWidth = 0
    private var screenHeight = 0

    // 0 = left, 1 = right, 2 = top, 3 = bottom
    private var edge = 1
    /**
     * Fraction along the current edge. endMove() keeps it within 0.08..0.92.
     */
    private var pos = 0.5f
    /**
     * Drives the tint alpha, the blur radius and the opacity of the drawn glass.
     */
    private var glass = 0.6f
    /**
     * Screen-pixel origin of the overlay window. bounds is in screen coordinates, and onDraw() and
     * setFrom() subtract these to get view-local positions.
     */
    private var windowX = 0
    private var windowY = 0
    private var bounds = RectF()

    private var moving = false
    /**
     * Non-null only while the pill is being moved; it holds the pill's centre in raw screen
     * coordinates.
     */
    private var dragC: PointF? = null
    private var downX = 0f
    private var downY = 0f
    private var swiped = false
    /**
     * Time of the last setStreamVolume call, used to write at most once every 40 ms while
     * dragging.
     */
    private var lastSet = 0L
    private var downT = 0L
    private val main = Handler(Looper.getMainLooper())
    /**
     * Posted 450 ms after a touch goes down. It is removed on lift, and also when the finger
     * travels past the touch slop.
     */
    private val longR = Runnable { startMove() }

    private val typeface: Typeface = try {
        Typeface.createFromAsset(ctx.assets, "www/fonts/Inter-SemiBold.otf")
    } catch (_: Exception) {
        Typeface.DEFAULT_BOLD
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clip = Path()
    val bg = GradientDrawable().apply { setColor(Color.TRANSPARENT) }

    /**
     * Reloads the saved placement and appearance settings and re-measures the display; call
     * place() afterwards to apply them.
     */
    fun load() {
        edge = Fvol.edge(context)
        pos = Fvol.pos(context)
        glass = Fvol.glass(context)
        measureScreen()
    }

    private fun measureScreen() {
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.getRealMetrics(dm)
        screenWidth = dm.widthPixels
        screenHeight = dm.heightPixels
        unit = GlassGeom.unit(screenWidth, screenHeight)
    }

    fun syncLevel() {
        if (touching) return
        level = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // isStreamMute exists only from API 23; older versions always read as not muted.
        muted = Build.VERSION.SDK_INT >= 23 && audio.isStreamMute(AudioManager.STREAM_MUSIC)
        invalidate()
    }

    /**
     * While moving, the pill is a fixed-size rectangle centred on dragC, lying along the nearest
     * edge. Otherwise GlassGeom builds it from the edge, pos and p, using both the collapsed and
     * the expanded lengths along the edge.
     */
    private fun glassRect(): RectF {
        val c = dragC
        if (c != null) {
            val length = GlassGeom.PILL_LEN * unit
            val thick = GlassGeom.PILL_THK * unit
            return if (horiz()) RectF(c.x - length / 2, c.y - thick / 2, c.x + length / 2, c.y + thick / 2)
            else RectF(c.x - thick / 2, c.y - length / 2, c.x + thick / 2, c.y + length / 2)
        }
        // Top and bottom pills run along the screen width; side pills run along the height.
        val edgeMax = if (horiz()) screenWidth.toFloat() else screenHeight.toFloat()
        val along = GlassGeom.along(pos, edgeMax, GlassGeom.PILL_LEN * unit, unit)
        val expandedAlong = GlassGeom.along(pos, edgeMax, GlassGeom.CAP_LEN * unit, unit)
        return GlassGeom.rect(edge, along, p, screenWidth.toFloat(), screenHeight.toFloat(), unit, expandedAlong)
    }

    fun place() {
        if (screenWidth == 0) measureScreen()
        bounds = glassRect()
        // When collapsed, the window is made larger than the pill so the small handle is easier to
        // hit.
        val visible = p > 0.015f || expanded
        val paddedWindow = RectF(bounds)
        if (!visible) {
            // collapsed: widen the touch window around the handle
            val minimum = Math.max(dens * 56f, 0f)
            val leavePx = dens * 8f
            val currentSize = bounds.height().coerceAtLeast(bounds.width())
            // Along the edge, the window is the handle's larger side plus 40dp, and never less
            // than 96dp. Example at density 2 with a 60x20 px handle on the top edge: size =
            // max(60+80, 192) = 192, so the window grows 66 px to each side.
            val size = Math.max(currentSize + dens * 40f, dens * 96f)
            if (horiz()) {
                val grow = (size - bounds.width()) / 2
                paddedWindow.left -= grow
                paddedWindow.right += grow
                // Across the edge, the window reaches from the screen edge to 8dp past the handle,
                // and is at least 56dp deep.
                if (edge == 2) {
                    paddedWindow.top = 0f
                    paddedWindow.bottom = Math.max(bounds.bottom + leavePx, minimum)
                } else {
                    paddedWindow.bottom = screenHeight.toFloat()
                    paddedWindow.top = min(bounds.top - leavePx, screenHeight - minimum)
                }
            } else {
                val grow = (size - bounds.height()) / 2
                paddedWindow.top -= grow
                paddedWindow.bottom += grow
                if (edge == 0) {
                    paddedWindow.left = 0f
                    paddedWindow.right = Math.max(bounds.right + leavePx, minimum)
                } else {
                    paddedWindow.right = screenWidth.toFloat()
                    paddedWindow.left = min(bounds.left - leavePx, screenWidth - minimum)
                }
            }
        }

        // Flooring the origin and ceiling the far edge lets the integer window cover the
        // fractional rectangle; width and height are at least 2 px.
        windowX = floor(paddedWindow.left).toInt()
        windowY = floor(paddedWindow.top).toInt()
        val width = ceil(paddedWindow.right - windowX).toInt().coerceAtLeast(2)
        val height = ceil(paddedWindow.bottom - windowY).toInt().coerceAtLeast(2)

        // windowX and windowY are assigned before this return, so drawing offsets stay consistent
        // even without a window.
        val window = windowRef ?: return
        val layoutParams = window.attributes
        layoutParams.gravity = Gravity.LEFT or Gravity.TOP
        layoutParams.x = windowX
        layoutParams.y = windowY
        layoutParams.width = width
        layoutParams.height = height

        val radius = if (visible) min(bounds.width(), bounds.height()) / 2f else 0f
        bg.cornerRadius = radius
        // The tint is shown only when visible and blurred. Its alpha is 10 + (1 - glass) * 30, for
        // example 22 at glass 0.6.
        bg.setColor(
            if (!visible || !blur) Color.TRANSPARENT
            else Color.argb((10 + (1 - glass) * 30).toInt(), 255, 255, 255)
        )
        // Background blur requires API 31. The radius is glass * 66 with a floor of 8, for example
        // 39 at glass 0.6.
        if (Build.VERSION.SDK_INT >= 31) {
            window.setBackgroundBlurRadius(
                if (!visible || !blur) 0
                else (glass * 66f).toInt().coerceAtLeast(8)
            )
        }
        // Assigning the attributes back is what applies the new position and size.
        window.attributes = layoutParams
        invalidate()
    }

    private fun startMove() {
        // Guards against the runnable firing after the touch has ended.
        if (!touching) return
        moving = true
        svc.collapseNow()
        // The down point is window-local, so adding the window origin turns it into screen
        // coordinates.
        dragC = PointF(downX + windowX, downY + windowY)
        place()
        updateHint()
        haptic()
    }

    private fun haptic() {
        try {
            performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns the index of the closest screen edge, in the same order as edge (0 left, 1 right, 2
     * top, 3 bottom). On a tie, the lower index wins.
     */
    private fun nearest(x: Float, y: Float): Int {
        val distances = floatArrayOf(x, screenWidth - x, y, screenHeight - y)
        var best = 0
        for (i in 1..3) if (distances[i] < distances[best]) best = i
        return best
    }

    private fun updateHint() {
        val c = dragC ?: return
        val edgeIndex = nearest(c.x, c.y)
        // For side edges the position is a fraction of the height; for top and bottom edges it is
        // a fraction of the width.
        val p = if (edgeIndex < 2) c.y / screenHeight else c.x / screenWidth
        svc.showHint(edgeIndex, p, screenWidth, screenHeight, unit)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Raw coordinates are screen-based, so they stay steady while the window itself moves
        // during a drag. e.x and e.y are window-local.
        val x = e.rawX; val y = e.rawY
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touching = true; moving = false; swiped = false
                downX = e.x; downY = e.y
                downT = SystemClock.uptimeMillis()
                svc.interaction(true)
                main.postDelayed(longR, 450)
                // Touching an expanded pill sets the volume straight away at the finger.
                if (expanded && p > 0.8f) setFrom(e)
            }
            MotionEvent.ACTION_MOVE -> {
                if (moving) {
                    dragC = PointF(x, y); place(); updateHint()
                } else if (expanded && p > 0.8f) {
                    // Moving past the slop cancels the pending long press, but the volume keeps
                    // following the finger.
                    if (hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()) > slop) main.removeCallbacks(longR)
                    setFrom(e)
                } else {
                    // On a collapsed pill, the first movement past the slop expands it once;
                    // swiped stops repeats.
                    if (!expanded && !swiped &&
                        hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()) > slop) {
                        swiped = true; main.removeCallbacks(longR); svc.expand()
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                main.removeCallbacks(longR)
                // Captured before the flags are reset, so the move mode can still be ended
                // correctly.
                val wasMoving = moving
                touching = false
                when {
                    wasMoving -> endMove(x, y)
                    expanded && p > 0.8f -> {
                        // Only a real lift forces a final write, which stores a value the 40 ms
                        // throttle may have skipped; a cancel does not write.
                        if (e.actionMasked == MotionEvent.ACTION_UP) setFrom(e, force = true)
                        svc.interaction(false)
                    }
                    // A tap with no swipe expands the pill.
                    !swiped && e.actionMasked == MotionEvent.ACTION_UP -> svc.expand()
                    else -> svc.interaction(false)
                }
                moving = false
            }
        }
        // Every event is consumed so the gesture stays with this view.
        return true
    }

    private fun endMove(rawX: Float, rawY: Float) {
        val edgeIndex = nearest(rawX, rawY)
        // Example: a lift at rawY 50 on a 2400 px tall screen near the left edge gives 50/2400 ≈
        // 0.02, which is clamped to 0.08.
        val p = (if (edgeIndex < 2) rawY / screenHeight else rawX / screenWidth).coerceIn(0.08f, 0.92f)
        edge = edgeIndex; pos = p; dragC = null
        svc.hideHint()
        svc.placeChanged(edgeIndex, p)
        place(); svc.interaction(false)
    }

    /**
     * Maps the touch to a fraction across the pill: left to right when horizontal, bottom to top
     * when vertical, clamped to 0..1. Example: f 0.5 with max 15 gives round(7.5) = 8.
     */
    private fun setFrom(e: MotionEvent, force: Boolean = false) {
        val localLeft = bounds.left - windowX
        val localTop = bounds.top - windowY
        val f = (if (horiz()) (e.x - localLeft) / bounds.width()
                 else 1f - (e.y - localTop) / bounds.height()).coerceIn(0f, 1f)
        val newLevel = Math.round(f * max)
        // A muted stream is rewritten even at the same level, which also clears the mute shown in
        // the UI; so is a forced final value, which a throttled move may have left unwritten.
        if (newLevel != level || muted || force) {
            val t = SystemClock.uptimeMillis()
            level = newLevel; muted = false
            // The new level is shown immediately even when the throttle skips the system write.
            if (force || t - lastSet >= 40) {
                lastSet = t
                try {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, newLevel, 0)
                } catch (_: Exception) {
                }
            }
            invalidate()
        }
    }

    override fun onDraw(c: Canvas) {
        // bounds is in screen coordinates, so it is shifted into window-local space before
        // drawing.
        val rect = RectF(bounds)
        rect.offset(-windowX.toFloat(), -windowY.toFloat())
        val progress = p.coerceIn(0f, 1f)
        val radius = min(rect.width(), rect.height()) / 2f
        val horizontalOrientation = horiz()
        // Opaque-white colour with the given alpha fraction, clamped to 0..255.
        fun wa(a: Float) = Color.argb((255 * a).toInt().coerceIn(0, 255), 255, 255, 255)

        // base glass
        paint.style = Paint.Style.FILL
        paint.shader = null
        // The base is lighter when the background is blurred, because the blur already adds depth.
        paint.color = if (blur) Color.argb((22 + 16 * glass).toInt(), 12, 20, 28)
        else Color.argb((50 + 60 * glass).toInt(), 12, 20, 28)
        c.drawRoundRect(rect, radius, radius, paint)

        // specular diagonal highlight
        val hi = if (blur) 0.2f + glass * 0.1f else 0.18f
        val mid = if (blur) 0.05f else 0.04f
        val lo = if (blur) 0.12f else 0.08f
        paint.shader = LinearGradient(
            rect.left, rect.top, rect.right, rect.bottom,
            intArrayOf(wa(hi), wa(mid), wa(mid), wa(lo)),
            floatArrayOf(0f, 0.38f, 0.62f, 1f), Shader.TileMode.CLAMP
        )
        c.drawRoundRect(rect, radius, radius, paint)
        paint.shader = null

        // fill
        clip.reset(); clip.addRoundRect(rect, radius, radius, Path.Direction.CW)
        c.save(); c.clipPath(clip)
        // The fill is inset while collapsed and becomes flush as it expands; at unit 2 the inset
        // goes from 6.4 px down to 0.
        val inset = 3.2f * unit * (1 - progress)
        val fraction = frac()
        val fill: RectF = if (horizontalOrientation) RectF(
            rect.left + inset, rect.top + inset,
            rect.left + inset + (rect.width() - 2 * inset) * fraction, rect.bottom - inset
        ) else RectF(
            rect.left + inset, rect.bottom - inset - (rect.height() - 2 * inset) * fraction,
            rect.right - inset, rect.bottom - inset
        )
        if (fraction > 0f) {
            paint.shader = LinearGradient(
                if (horizontalOrientation) fill.left else 0f, if (horizontalOrientation) 0f else fill.bottom,
                if (horizontalOrientation) fill.right else 0f, if (horizontalOrientation) 0f else fill.top,
                wa(0.26f), wa(0.2f), Shader.TileMode.CLAMP
            )
            // The base end keeps the outer radius, while the leading end's radius shrinks to
            // square as the pill expands. Corner order is top-left, top-right, bottom-right,
            // bottom-left.
            val rf = Math.max(0f, radius - inset); val ri = (1 - progress) * rf
            val radii = if (horizontalOrientation) floatArrayOf(rf, rf, ri, ri, ri, ri, rf, rf)
                        else floatArrayOf(ri, ri, ri, ri, rf, rf, rf, rf)
            val path = Path(); path.addRoundRect(fill, radii, Path.Direction.CW)
            c.drawPath(path, paint); paint.shader = null
            paint.color = wa(0.85f); paint.style = Paint.Style.STROKE
            paint.strokeWidth = unit * 1.5f
            // A bright line marks the leading edge of the current level.
            if (horizontalOrientation) c.drawLine(fill.right, fill.top + unit * 2f, fill.right, fill.bottom - unit * 2f, paint)
            else c.drawLine(fill.left + unit * 2f, fill.top, fill.right - unit * 2f, fill.top, paint)
            paint.style = Paint.Style.FILL
        }
        // top sheen
        val sheen = RectF(rect.left + rect.width() * 0.12f, rect.top + unit * 2f,
            rect.right - rect.width() * 0.12f, rect.top + unit * 2f + rect.height() * 0.3f)
        // Sheen alpha grows with expansion, from about 0.09 collapsed to 0.26 fully expanded.
        paint.shader = LinearGradient(0f, sheen.top, 0f, sheen.bottom,
            wa((0.35f + 0.65f * progress) * 0.26f), wa(0f), Shader.TileMode.CLAMP)
        c.drawRoundRect(sheen, sheen.height() / 2, sheen.height() / 2, paint)
        paint.shader = null
        c.restore()

        // rim
        paint.style = Paint.Style.STROKE; paint.strokeWidth = unit * 1.5f
        paint.shader = LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
            intArrayOf(wa(0.9f), wa(0.12f), wa(0.45f), wa(0.8f)),
            floatArrayOf(0f, 0.35f, 0.65f, 1f), Shader.TileMode.CLAMP)
        // The rim is inset by half the stroke width so the stroke stays inside the pill.
        val rim = RectF(rect); rim.inset(unit * 0.75f, unit * 0.75f)
        c.drawRoundRect(rim, radius, radius, paint)
        paint.shader = null; paint.style = Paint.Style.FILL

        // labels (cross-fade in with expansion)
        val labelPrg = ((progress - 0.3f) / 0.4f).coerceIn(0f, 1f)
        if (labelPrg > 0.01f) {
            paint.typeface = typeface; paint.textAlign = Paint.Align.CENTER
            paint.textSize = 26f * unit
            paint.color = Color.argb((255 * labelPrg).toInt(), 255, 255, 255)
            paint.setShadowLayer(8f, 0f, 1f, Color.argb((90 * labelPrg).toInt(), 0, 0, 0))
            val text = if (muted) "0" else "$level"
            val leftX = if (horizontalOrientation) rect.left + 48f * unit
                        else rect.centerX()
            val leftY = if (horizontalOrientation) rect.centerY()
                        else rect.top + 20f * unit + 13f * unit
            // Subtracting half of ascent plus descent centres the glyphs vertically on the anchor
            // point.
            c.drawText(text, leftX, leftY - (paint.ascent() + paint.descent()) / 2f
                - if (horizontalOrientation) 0f else 13f * unit, paint)
            paint.clearShadowLayer()
            val rightX = if (horizontalOrientation) rect.right - 48f * unit
                         else rect.centerX()
            val rightY = if (horizontalOrientation) rect.centerY()
                         else rect.bottom - 20f * unit - 17f * unit
            speaker(c, rightX, rightY, 17f * unit, labelPrg)
        }
    }

    /**
     * Draws the speaker icon on a 17-unit design grid scaled by k. It shows a cross when muted or
     * at zero, otherwise one wave, and a second wave once the level passes 40%.
     */
    private fun speaker(c: Canvas, cx: Float, cy: Float, s: Float, a: Float) {
        paint.style = Paint.Style.STROKE; paint.strokeWidth = unit * 1.9f
        paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
        paint.color = Color.argb((255 * a).toInt(), 255, 255, 255)
        val k = s / 17f
        val body = Path()
        body.moveTo(cx - 12 * k, cy - 4 * k); body.lineTo(cx - 6 * k, cy - 4 * k)
        body.lineTo(cx + 1 * k, cy - 11 * k); body.lineTo(cx + 1 * k, cy + 11 * k)
        body.lineTo(cx - 6 * k, cy + 4 * k); body.lineTo(cx - 12 * k, cy + 4 * k)
        body.close(); c.drawPath(body, paint)
        if (muted || level == 0) {
            c.drawLine(cx + 6 * k, cy - 5 * k, cx + 14 * k, cy + 5 * k, paint)
            c.drawLine(cx + 14 * k, cy - 5 * k, cx + 6 * k, cy + 5 * k, paint)
        } else {
            c.drawArc(RectF(cx - 3 * k, cy - 6 * k, cx + 10 * k, cy + 6 * k), -50f, 100f, false, paint)
            if (frac() > 0.4f) c.drawArc(RectF(cx - 5 * k, cy - 11 * k, cx + 15 * k, cy + 11 * k), -50f, 100f, false, paint)
        }
        paint.style = Paint.Style.FILL; paint.strokeCap = Paint.Cap.BUTT
    }

    /**
     * Fraction of the maximum level shown by the fill; it is zero while muted.
     */
    private fun frac() = if (muted) 0f else level.toFloat() / max
    /**
     * Edges 2 and 3 (top and bottom) lay the pill out horizontally.
     */
    private fun horiz() = edge >= 2
}

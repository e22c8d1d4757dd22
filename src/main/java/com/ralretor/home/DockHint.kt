/*
 * Draws a docking preview: onDraw fills a gradient band along the edge picked by edge, then
 * strokes a dashed rounded outline where GlassGeom.pill places the capsule for that edge, position
 * and scale. Callers change the preview through set(), which stores all three values and
 * invalidates.
 */
package com.ralretor.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/**
 * Minimal dock preview: a soft gradient band along the docking edge plus
 * a dashed pill outline at the place where the glass will dock.
 */
class DockHint(ctx: Context) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * 0 is left, 1 right, 2 top, and any other value bottom, matching the branches in onDraw.
     */
    private var edge = 1
    private var pos = 0.5f
    /**
     * Scales every size; at 1.5 the band is 240 px deep, the stroke 3 px, and dashes run 10.5 on,
     * 7.5 off.
     */
    private var unit = 1.5f

    fun set(e: Int, p: Float, u: Float) {
        edge = e
        pos = p
        unit = u
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val band = 160f * unit
        val accent = Color.parseColor("#A9DDEE")

        // Soft gradient band at the docking edge, fading towards the centre.
        paint.style = Paint.Style.FILL
        when (edge) {
            0 -> {
                // Fades from the tint at the edge to transparent 0 at band depth.
                paint.shader = LinearGradient(0f, 0f, band, 0f,
                    Color.parseColor("#616FB3CC"), 0, Shader.TileMode.CLAMP)
                c.drawRect(0f, 0f, band, h, paint)
            }
            1 -> {
                paint.shader = LinearGradient(w, 0f, w - band, 0f,
                    Color.parseColor("#616FB3CC"), 0, Shader.TileMode.CLAMP)
                c.drawRect(w - band, 0f, w, h, paint)
            }
            2 -> {
                paint.shader = LinearGradient(0f, 0f, 0f, band,
                    Color.parseColor("#616FB3CC"), 0, Shader.TileMode.CLAMP)
                c.drawRect(0f, 0f, w, band, paint)
            }
            else -> {
                paint.shader = LinearGradient(0f, h, 0f, h - band,
                    Color.parseColor("#616FB3CC"), 0, Shader.TileMode.CLAMP)
                c.drawRect(0f, h - band, w, h, paint)
            }
        }
        // Cleared so the outline draws in the plain accent colour.
        paint.shader = null

        val r = GlassGeom.pill(edge, pos, w, h, unit)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * unit
        paint.color = accent
        paint.pathEffect = DashPathEffect(floatArrayOf(7f * unit, 5f * unit), 0f)
        c.drawRoundRect(r, 8f * unit, 8f * unit, paint)
        paint.pathEffect = null
    }
}

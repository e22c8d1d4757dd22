package com.ralretor.home

import android.graphics.RectF

/** Shared glass geometry, scaled by the screen's shorter side. */
object GlassGeom {
    const val MARGIN = 22f        // docked gap from the screen edge
    const val CAP_LEN = 408f      // capsule size at full progress
    const val CAP_THK = 96f
    const val PILL_LEN = 128f     // capsule size at zero progress
    const val PILL_THK = 16f

    /**
     * A shorter side of 720 gives 1. For example, 1080x2400 gives 1.5. The result is never below
     * 0.5.
     */
    fun unit(sw: Int, sh: Int) = (Math.min(sw, sh) / 720f).coerceAtLeast(0.5f)

    /** Dock centre along an edge for pos 0..1, kept clear of the margin;
     *  when the span is too short for that, the centre of the span. */
    fun along(pos: Float, span: Float, len: Float, u: Float): Float {
        val lo = MARGIN * u + len / 2
        val hi = span - MARGIN * u - len / 2
        // With unit 1 and len 128, lo is 86 and hi is span minus 86. A span of 1000 at pos 0 gives
        // 86.
        if (hi <= lo) return span / 2
        return (pos * span).coerceIn(lo, hi)
    }

    fun pill(edge: Int, pos: Float, sw: Float, sh: Float, u: Float): RectF {
        val len = PILL_LEN * u
        // Edges 0 and 1 run along the height, and 2 and 3 along the width.
        val c = along(pos, if (edge < 2) sh else sw, len, u)
        return rect(edge, c, 0f, sw, sh, u, c)
    }

    /** Capsule at progress p: pill size at 0 (centred on `c`), cap size
     *  at 1 (centred on `cCap`). */
    fun rect(
        edge: Int, c: Float, p: Float,
        sw: Float, sh: Float, u: Float, cCap: Float,
    ): RectF {
        val t = p.coerceIn(0f, 1f)
        // With unit 1 and p 0.5, len is 268 and thk is 56.
        val len = PILL_LEN * u + (CAP_LEN - PILL_LEN) * u * p
        val thk = PILL_THK * u + (CAP_THK - PILL_THK) * u * p
        // The centre moves from c at t 0 to cCap at t 1.
        val cRun = c + (cCap - c) * t
        val m = MARGIN * u
        return when (edge) {
            0 -> RectF(m, cRun - len / 2, m + thk, cRun + len / 2)
            1 -> RectF(sw - m - thk, cRun - len / 2, sw - m, cRun + len / 2)
            2 -> RectF(cRun - len / 2, m, cRun + len / 2, m + thk)
            else -> RectF(cRun - len / 2, sh - m - thk, cRun + len / 2, sh - m)
        }
    }
}

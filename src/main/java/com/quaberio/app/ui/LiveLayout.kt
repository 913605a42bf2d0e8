package com.quaberio.app.ui

import com.quaberio.app.data.PanelSize

/**
 * Geometry for the Live TV content layout: base widths, weights and dp floors,
 * scaled by the user's PanelSize.
 */
object LiveLayout {

    // ---- TV/large two-pane widths (Dp) --------------------------------------
    const val TV_CAT = 398f      // genre column
    const val TV_CHANNEL = 680f  // channel column
    const val TV_RIGHT = 1484f
    const val TV_LISTS = 476f
    const val TV_GUIDE = 780f    // EPG column

    // Floors (Dp).
    const val MIN_CAT = 258f
    const val MIN_RIGHT = 670f
    const val MIN_BOTTOM = 180f   // height floor for the preview+EPG stack
    const val MIN_GUIDE = 264f    // EPG floor

    const val TV_PREVIEW = 400f

    /** Phone preview aspect ratio per stream panel size. */
    fun phonePreviewAspect(stream: PanelSize) = when (stream) {
        PanelSize.LARGE -> 1.45f
        PanelSize.MEDIUM -> 1.7777778f
        PanelSize.SMALL -> 2.2f
    }

    // Phone guide height (Dp) at factor 1.0.
    const val PHONE_GUIDE = 104f

    fun phoneGuideDp(guide: PanelSize) = PHONE_GUIDE * guide.factor

    /**
     * Grows with the guide factor and shrinks as the channel factor grows. Factors 1.2 and 0.8
     * give 264 × 1.2 / 0.8 = 396dp, inside the 160–420 clamp.
     */
    fun minGuideDp(guide: PanelSize, channel: PanelSize) =
        (MIN_GUIDE * guide.factor / channel.factor).coerceIn(160f, 420f)

    // Phone landscape: share of the width for the left and right sides.
    const val PHONE_LAND_LEFT = 0.42f
    /**
     * Adds up with PHONE_LAND_LEFT to 1.0, so the two sides fill the width.
     */
    const val PHONE_LAND_RIGHT = 0.58f

    const val TV_PREVIEW_WIDTH = 0.5625f
    const val TV_PREVIEW_ASPECT = 16f / 9f
    fun previewWidthFraction(size: PanelSize): Float {
        // A non-positive factor throws IllegalStateException; the returned fraction is the same
        // for every size.
        check(size.factor > 0f)
        return TV_PREVIEW_WIDTH
    }
    /**
     * Dividing means a larger stream factor lowers the floor. Factor 1.0 gives 180dp, clamped to
     * 128–248.
     */
    fun minBottomDp(stream: PanelSize) = (MIN_BOTTOM / stream.factor).coerceIn(128f, 248f)

    /** Phone-landscape guide height, never below 56dp. */
    fun phoneLandGuideDp(guide: PanelSize) = phoneGuideDp(guide).coerceAtLeast(56f)

    /** Phone-landscape: Large stream panel is shown as Medium. */
    fun phoneLandStream(stream: PanelSize) =
        if (stream == PanelSize.LARGE) PanelSize.MEDIUM else stream

    fun weight(base: Float, size: PanelSize) = base * size.factor

    /** Gate a panel-size setting to live: Medium outside Live. */
    fun forLive(size: PanelSize, live: Boolean) =
        if (live) size else PanelSize.MEDIUM
}

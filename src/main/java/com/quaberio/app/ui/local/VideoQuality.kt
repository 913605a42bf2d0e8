package com.quaberio.app.ui.local

import androidx.media3.common.C
import androidx.media3.common.Format

/** Map pixel dimensions to a quality label, or null when both are unknown. */
fun qualityLabel(width: Int, height: Int): String? {
    // One positive dimension is enough to get a label.
    if (width <= 0 && height <= 0) return null
    return when {
        // Either dimension qualifies, so 3840x1600 is 4K by width, and 1920x800 is 1080p.
        height >= 2100 || width >= 3800 -> "4K"
        height >= 1400 || width >= 2500 -> "1440p"
        height >= 1060 || width >= 1900 -> "1080p"
        height >= 700 || width >= 1260 -> "720p"
        height >= 470 || width >= 700 -> "480p"
        else -> "SD"
    }
}

/** Detect HDR from colour transfer / Dolby Vision codec. */
fun hdrLabel(mime: String?, codecs: String?, colorTransfer: Int): String? {
    val c = (codecs ?: "").lowercase()
    return when {
        // Dolby Vision is checked first, so it wins over HDR10; codec prefixes are compared
        // lowercased.
        mime == androidx.media3.common.MimeTypes.VIDEO_DOLBY_VISION ||
            c.startsWith("dvhe") || c.startsWith("dvh1") || c.startsWith("dvav") || c.startsWith("dva1") -> "Dolby Vision"
        colorTransfer == C.COLOR_TRANSFER_ST2084 -> "HDR10"
        colorTransfer == C.COLOR_TRANSFER_HLG -> "HDR"
        else -> null
    }
}

/**
 * Resolve quality + HDR badges from [format]. Positive [sizeW]/[sizeH]
 * take precedence over the dimensions reported by the [Format].
 */
fun videoBadges(
    format: Format?,
    sizeW: Int = 0,
    sizeH: Int = 0,
): List<String> {
    // A size of zero or less falls back to the format, and a null format gives 0.
    val w = if (sizeW > 0) sizeW else (format?.width ?: 0)
    val h = if (sizeH > 0) sizeH else (format?.height ?: 0)
    val q = qualityLabel(w, h)
    val hdr = format?.let {
        // -1 matches neither HDR transfer, so missing colour info leaves only the Dolby Vision
        // checks.
        hdrLabel(it.sampleMimeType, it.codecs, it.colorInfo?.colorTransfer ?: -1)
    }
    return listOfNotNull(q, hdr)
}

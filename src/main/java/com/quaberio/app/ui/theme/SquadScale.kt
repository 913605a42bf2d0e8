package com.quaberio.app.ui.theme

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.ScaleFactor

/**
 * Adaptive squad-tile scale: crops to fill when the destination is wide
 * (aspect ratio of at least 1.5), otherwise fits inside it without cropping.
 */
internal object SquadScale : ContentScale {
    override fun computeScaleFactor(srcSize: Size, dstSize: Size): ScaleFactor {
        val crop = maxOf(dstSize.width / srcSize.width, dstSize.height / srcSize.height)
        val fit = minOf(dstSize.width / srcSize.width, dstSize.height / srcSize.height)
        // With a 100x100 source, a 300x150 destination (ratio 2.0) crops at max(3, 1.5) = 3, while
        // a 150x150 destination (ratio 1.0) fits at 1.5.
        val sf = if (dstSize.width / dstSize.height >= 1.5f) crop else fit
        return ScaleFactor(sf, sf)
    }
}

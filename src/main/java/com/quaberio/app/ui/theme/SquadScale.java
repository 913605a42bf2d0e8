package com.quaberio.app.ui.theme;

import androidx.compose.ui.geometry.Size;
import androidx.compose.ui.layout.ContentScale;
import androidx.compose.ui.layout.ScaleFactorKt;

/**
 * Adaptive squad-tile scale: crops to fill when the destination is wide
 * (aspect ratio of at least 1.5), otherwise fits inside it without cropping.
 */
final class SquadScale implements ContentScale {
    /**
     * Single shared instance; the constructor is private, so every use of this scale goes through
     * it.
     */
    public static final SquadScale INSTANCE = new SquadScale();

    private SquadScale() {}

    @Override
    public long computeScaleFactor_H7hwNQA(long srcSize, long dstSize) {
        float crop = Math.max(Size.getWidth_impl(dstSize) / Size.getWidth_impl(srcSize),
                Size.getHeight_impl(dstSize) / Size.getHeight_impl(srcSize));
        float fit = Math.min(Size.getWidth_impl(dstSize) / Size.getWidth_impl(srcSize),
                Size.getHeight_impl(dstSize) / Size.getHeight_impl(srcSize));
        // With a 100x100 source, a 300x150 destination (ratio 2.0) crops at max(3, 1.5) = 3, while
        // a 150x150 destination (ratio 1.0) fits at 1.5.
        float sf = (Size.getWidth_impl(dstSize) / Size.getHeight_impl(dstSize) >= 1.5f) ? crop : fit;
        return ScaleFactorKt.ScaleFactor(sf, sf);
    }
}

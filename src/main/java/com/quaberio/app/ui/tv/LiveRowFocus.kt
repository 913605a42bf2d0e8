package com.quaberio.app.ui.tv

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Glow

/**
 * Seçili satırın odak görünümü: büyütme oranları ve düşen gölge.
 */
object LiveRowFocus {
    /**
     * Focused row scale, well above PREVIEW_SCALE (1.15 vs 1.035).
     */
    const val SCALE = 1.15f

    /** Önizlemelerin büyütme oranı. */
    const val PREVIEW_SCALE = 1.035f

    /** Seçili satırın yumuşak siyah gölgesi. */
    val shadow: Glow = Glow(elevationColor = Color.Black.copy(alpha = 0.55f), elevation = 10.dp)
}

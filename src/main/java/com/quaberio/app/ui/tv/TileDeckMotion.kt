package com.quaberio.app.ui.tv

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import kotlin.math.abs
import kotlin.math.min

/**
 * Kapak destesinin animasyon fiziği — konum, ölçek ve karartma, merkezden
 * uzaklık (d) ile kapak genişliğinden türetilir.
 */
object TileDeckMotion {
    const val ACTIVE_SCALE = 1.10f // seçili kapak
    const val MIN_SCALE = 0.85f // uzak komşu
    const val MAX_DIM = 0.40f // uç kapakların en yüksek karartması

    fun near(tileW: Float) = 0.62f * tileW // merkez ile bitişik komşu arası aralık
    fun step(tileW: Float) = 0.36f * tileW // sonrakiler arası adım

    /** Sahne ortasından uzaklık → merkezi nokta (d=0) referans alan YATAY konum ofseti. */
    fun offset(d: Float, tileW: Float): Float {
        val a = abs(d)
        // Continuous at |d|=1. With tileW=200: near=124 and step=72, so d=0.5 gives 62 and d=2.5
        // gives 124+1.5*72=232.
        val o = if (a <= 1f) near(tileW) * a else near(tileW) + (a - 1f) * step(tileW)
        // Mirrored: negative d lies left of centre.
        return if (d < 0) -o else o
    }

    /** Bir kapağın sol X koordinatı. */
    fun x(d: Float, tileW: Float, viewW: Float) =
        viewW / 2f - tileW / 2f + offset(d, tileW)

    /** Ölçek eğrisi: d=0'da 1.10, |d| ≥ 1 için 0.85. */
    fun scale(d: Float) = ACTIVE_SCALE - min(1f, abs(d)) * (ACTIVE_SCALE - MIN_SCALE)

    /** Kapak için siyaha karartma oranı (|d| ≥ 1 için 0.40). */
    fun dim(d: Float) = MAX_DIM * min(1f, abs(d))

    /** Z sırası: merkeze yakın kapak üstte. */
    fun z(d: Float) = -abs(d)

    /** Tek adımın yay animasyonu. */
    fun <T> stepSpec(): SpringSpec<T> =
        spring(dampingRatio = 0.82f, stiffness = 420f)
}

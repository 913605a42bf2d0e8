package com.quaberio.app.ui.local

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quaberio.app.local.ContinueEntry
import com.quaberio.app.local.LocalMediaViewModel

// Slot content for a continue-watching tile.
internal class ContinueTileContent(private val vm: LocalMediaViewModel) : @Composable (ContinueEntry) -> Unit {
    /**
     * The card fills the whole slot, so the tile's own size decides how large the art is.
     */
    @Composable
    override fun invoke(p1: ContinueEntry) {

                    val e = p1
                    ContinueArtCard(e, vm, Modifier.fillMaxSize())
                }
}

/*
 * Runs a full repository scan whose progress updates scanCount only while gen still equals
 * scanGen.
 */
package com.quaberio.app.local

import kotlinx.coroutines.flow.update

internal fun LocalMediaViewModel.scanItems(gen: Int) = repo.scanAll(
        isCurrent = { gen == scanGen },
        onProgress = { n -> if (gen == scanGen) _ui.update { it.copy(scanCount = n) } },
    )

/*
 * Just calls rescan; clearAndReprobe invokes it on Dispatchers.Main.
 */
package com.quaberio.app.local

internal fun LocalMediaViewModel.rescanOnMain() {
    rescan()
}

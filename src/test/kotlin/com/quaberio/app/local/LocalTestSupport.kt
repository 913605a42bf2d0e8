package com.quaberio.app.local

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Runs the main looper until [done] holds (the view model works on IO and posts to main). */
fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun app(): Application = RuntimeEnvironment.getApplication()

/** A fresh view model that has finished loading its stored state. */
fun newModel(): LocalMediaViewModel = LocalMediaViewModel(app()).also { vm ->
    waitFor { !vm.ui.value.scanning }
}

/** Writes [files] (relative paths) under [root]; images get a JPEG head. */
fun writeTree(root: File, vararg files: String) = files.forEach {
    val f = File(root, it).apply { parentFile!!.mkdirs() }
    f.writeBytes(if (MediaNames.ext(it) in MediaNames.PHOTO) byteArrayOf(-1, -40, -1, -32, 0, 16) else ByteArray(64) { 1 })
}

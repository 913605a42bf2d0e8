/*
 * Builds the app-wide Coil image loader, sized by the stored performance mode, and turns media3
 * logging off at process start.
 */
package com.quaberio.app

import android.app.Application
import android.graphics.Bitmap
import androidx.media3.common.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.quaberio.app.util.PerfMode

class IptvApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        // Silence media3 logging.
        Log.setLogLevel(Log.LOG_LEVEL_OFF)
    }

    override fun newImageLoader(): ImageLoader {
        val low = PerfMode.resolveStored(this)
        return ImageLoader.Builder(this)
            .memoryCache {
                // In low mode the memory cache takes 15% of the app's available memory instead of
                // 25%.
                MemoryCache.Builder(this)
                    .maxSizePercent(if (low) 0.15 else 0.25)
                    .build()
            }
            .diskCache {
                // The disk cache sits in image_cache under cacheDir, capped at 128 MiB, so the
                // cache clearing that walks cacheDir deletes these images as well.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(128L * 1024 * 1024)
                    .build()
            }
            .respectCacheHeaders(false)
            .crossfade(!low)
            .allowRgb565(low)           // 16-bit bitmaps: half the memory
            .apply { if (low) bitmapConfig(Bitmap.Config.RGB_565) }
            .build()
    }
}

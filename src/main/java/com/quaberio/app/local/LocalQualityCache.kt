package com.quaberio.app.local

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.MetadataRetriever
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.quaberio.app.ui.local.qualityLabel
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Плашки качества/HDR для локальных постеров. Сначала читаются теги [MediaMetadataRetriever],
 * при пустом результате — fallback через AndroidX [MetadataRetriever], затем через [MediaExtractor].
 *
 * [cached] — быстрый путь: имя файла + сохранённый кеш в SharedPreferences, без пробы.
 * [probeAll] — фоновая последовательная проба на ограниченном IO-диспетчере.
 */
class LocalQualityCache(context: Context) {

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("clones_local_quality", Context.MODE_PRIVATE)
    /** Ограниченный параллелизм: не более 2 одновременных проб. */
    private val probeDispatcher = Dispatchers.IO.limitedParallelism(2)
    private val playing = MutableStateFlow(false)

    /** Счётчик прогресса фоновой пробы: тикает каждые 12 видеофайлов и в конце обхода. */
    val version = MutableStateFlow(0)

    /** Чтение без пробы: только качество по имени + сохранённый кеш. */
    fun cached(item: LocalItem): PosterQuality {
        return runCatching {
            val nameQ = nameQuality(item.fileName, item.folder)
            // getString throws if the key holds a non-string value; that counts as no cached
            // entry.
            val probed = runCatching { prefs.getString(qualityCacheKey(item), null) }
                .getOrNull()?.let(::parseQualityEntry)?.quality
            mergeQuality(probed, nameQ)
        }.getOrElse { PosterQuality(null, null) }
    }

    /** Качество (имя → кеш → проба); при любой ошибке — качество по имени.
     * [CancellationException] пробрасывается дальше. */
    suspend fun quality(item: LocalItem): PosterQuality =
        try { qualityUnsafe(item) }
        catch (ce: CancellationException) { throw ce }
        catch (e: Throwable) {
            // nameQuality itself may throw, hence the inner guard.
            runCatching { nameQuality(item.fileName, item.folder) }.getOrElse { PosterQuality(null, null) }
        }

    private suspend fun qualityUnsafe(item: LocalItem): PosterQuality {
        // Сначала имя + сохранённый результат пробы, если повторять её ещё не пора.
        val nameQ = nameQuality(item.fileName, item.folder)
        val key = qualityCacheKey(item)
        val now = System.currentTimeMillis()
        // A stored entry returns early unless its retry time has come. In that case the file is
        // probed again.
        runCatching { prefs.getString(key, null) }.getOrNull()?.let { parseQualityEntry(it) }
            ?.takeUnless { it.failedRetryDue(now) }
            ?.let { return mergeQuality(it.quality, nameQ) }
        val scheme = Uri.parse(item.uri).scheme?.lowercase()
        // Пробуем только file, content, smb и пути без схемы; остальное — только по имени.
        if (scheme != null && scheme != "file" && scheme != "content" && scheme != "smb") return nameQ
        // Проба ждёт, пока плеер не играет; параллельность ограничена [probeDispatcher].
        val probed = withContext(probeDispatcher) {
            // Waits here until playback stops; playing starts as false.
            playing.first { !it }
            probe(item.uri)
        }
        Log.i("LocalQuality", "probe ${scheme ?: "path"} ${item.fileName}: ${probed?.getLabels() ?: "nothing (retry next scan)"}")
        // Промах тоже сохраняется: по его времени решается, когда пробовать снова.
        prefs.edit().putString(key, qualityEntry(probed, now)).apply(); if (probed != null && scheme == "smb") ArtHealth.ok()
        // Runs after every write, so the cache exceeds CACHE_MAX by at most one entry before
        // trimming.
        trim()
        // Качество по имени подмешивается всегда, даже при промахе пробы.
        return mergeQuality(probed, nameQ)
    }

    /** Число сохранённых записей без качества (неудачные пробы). */
    internal fun failureCount(): Int = prefs.all.count { (_, v) -> (v as? String)?.let { parseQualityEntry(it)?.quality } == null }

    /** Фоновая проба всех видеофайлов списка по одному. */
    suspend fun probeAll(list: List<LocalItem>) {
        var n = 0
        try {
            // yield lets cancellation take effect between files. version ticks after the 12th,
            // 24th and so on.
            list.forEach { item -> if (item.isVideo) { yield(); quality(item); if (++n % 12 == 0) version.value++ } }
        } finally { version.value++ }   // финальный тик, в том числе при ошибке или отмене
    }

    /** Удаляет только записи без качества (неудачные пробы); найденные остаются. */
    fun clearFailures(): Result<Unit> = runCatching {
        // Entries that are not strings or do not parse count as failures too and are removed.
        val drop = prefs.all.filter { (_, v) -> (v as? String)?.let { parseQualityEntry(it)?.quality } == null }.keys
        if (drop.isNotEmpty()) prefs.edit().apply { drop.forEach { remove(it) } }.apply()
    }

    /** Пока идёт воспроизведение, новые пробы ждут. */
    fun setPlaying(on: Boolean) { playing.value = on }

    /** Сохраняет известное качество [item], если запись что-то меняет. */
    fun record(item: LocalItem, q: PosterQuality?) {
        if (q == null) return
        // contains is needed because cached returns the name quality even when no entry exists.
        // Without it, a match with the name would never be stored.
        if (cached(item) == mergeQuality(q, nameQuality(item.fileName, item.folder)) && prefs.contains(qualityCacheKey(item))) return
        runCatching { prefs.edit().putString(qualityCacheKey(item), qualityEntry(q, System.currentTimeMillis())).apply() }
    }

    /** Держит не больше [CACHE_MAX] записей; удаляет самые старые. */
    private fun trim() = runCatching {
        val all = prefs.all
        if (all.size > CACHE_MAX) {
            // Values that are not strings or do not parse sort as 0 and are dropped first. With
            // 2003 entries, the 3 lowest timestamps are removed.
            all.entries.sortedBy { (_, v) -> (v as? String)?.let { parseQualityEntry(it) }?.atMs ?: 0L }
                .take(all.size - CACHE_MAX).let { drop ->
                    prefs.edit().apply { drop.forEach { remove(it.key) } }.apply()
                }
        }
    }

    /** Читает теги через [MediaMetadataRetriever]; при пустом результате пробует [media3Probe],
     * затем [extractorProbe]. Retriever и SMB-источник освобождаются в `finally`. */
    private fun probe(uri: String): PosterQuality? {
        // Недоступный источник не пробуем вовсе.
        if (!sourceReachable(uri)) { Log.w("LocalQuality", "source unreachable, skipping probe"); return null }
        val retriever = MediaMetadataRetriever()
        // Сторож: если проба зависла дольше [PROBE_DEADLINE_MS], закрывает источник и освобождает retriever.
        var smb: SmbProbeSource? = null
        // If setDataSource or readTags blocks past the deadline, the watchdog closes the SMB
        // source and releases the retriever so the blocked call can fail. The finally cancels it
        // on normal exit; a second release is tolerated by runCatching.
        val watchdog = PROBE_WATCHDOG.schedule(Runnable { runCatching { smb?.close() }; runCatching { retriever.release() } }, PROBE_DEADLINE_MS, TimeUnit.MILLISECONDS)
        // A null from either a thrown error or empty tags falls through to media3Probe, then
        // extractorProbe.
        return (try {
            val u = Uri.parse(uri)
            when (u.scheme) {
                "smb" -> { val s = SmbProbeSource.open(app, uri); smb = s; retriever.setDataSource(s) }
                "content" -> retriever.setDataSource(app, u)
                // `file`-схема или путь без схемы: берём декодированный путь.
                else -> retriever.setDataSource(u.path ?: uri)
            }
            readTags(retriever)
        } catch (t: Throwable) {
            Log.w("LocalQuality", "probe failed for $uri: ${Smb.describe(t)}")
            null   // нечитаемый файл — без плашки из тегов
        } finally {
            // false means a watchdog that has already started is not interrupted.
            watchdog.cancel(false)
            runCatching { retriever.release() }
            runCatching { smb?.close() }
        }) ?: media3Probe(uri) ?: extractorProbe(uri)
    }

    /** Проверяет, что источник открывается на чтение: SMB — открытием, `content` — через
     * [android.content.ContentResolver.openFileDescriptor], остальное — [File.canRead]. */
    private fun sourceReachable(uri: String): Boolean = runCatching {
        val u = Uri.parse(uri)
        when (u.scheme) {
            "smb" -> { SmbProbeSource.open(app, uri).close(); true }
            "content" -> app.contentResolver.openFileDescriptor(u, "r")?.use { true } ?: false
            else -> File(u.path ?: uri).canRead()
        }
    }.getOrDefault(false)

    /** Fallback через AndroidX [MetadataRetriever]: разрешение, transfer и Dolby Vision по форматам
     * дорожек. Предпочитается дорожка с разрешением. */
    private fun media3Probe(uri: String): PosterQuality? = runCatching {
        val u = Uri.parse(uri)
        val dsf = if (u.scheme == "smb") DataSource.Factory { SmbDataSource(app) }
        else DefaultDataSource.Factory(app)
        val mf = MetadataRetriever.retrieveMetadata(
            DefaultMediaSourceFactory(dsf),
            MediaItem.fromUri(u),
        )
        // A timeout throws out of get and is caught by runCatching, so the result is null. The
        // finally cancels the still-running retrieval so it does not keep reading the source.
        val groups = try { mf.get(PROBE_DEADLINE_MS, TimeUnit.MILLISECONDS) } finally { if (!mf.isDone) mf.cancel(true) }
        (0 until groups.length).asSequence().flatMap { g ->
            val tg = groups[g]
            (0 until tg.length).asSequence().map { i -> tg.getFormat(i) }
        }.filter { f -> MimeTypes.isVideo(f.sampleMimeType) || f.width > 0 }.mapNotNull { f ->
            val dv = f.sampleMimeType == "video/dolby-vision"
            // Format.NO_VALUE is mapped to null so it is not read as a transfer value.
            val t = f.colorInfo?.colorTransfer?.takeIf { it != Format.NO_VALUE }
            trackQuality(f.width, f.height, t, dv)
        }.fold(null as PosterQuality?) { best, q -> if (best?.res == null) q else best }
    }.onFailure { Log.w("LocalQuality", "media3 probe failed: ${it.javaClass.simpleName}") }.getOrNull()

    /** Последний fallback через [MediaExtractor]: первая видеодорожка с распознанным качеством.
     * Как и в [probe], сторож и `finally` освобождают extractor и SMB-источник. */
    private fun extractorProbe(uri: String): PosterQuality? {
        val extractor = MediaExtractor()
        var smb: SmbProbeSource? = null
        val watchdog = PROBE_WATCHDOG.schedule(Runnable { runCatching { smb?.close() }; runCatching { extractor.release() } }, PROBE_DEADLINE_MS, TimeUnit.MILLISECONDS)
        return try {
            val u = Uri.parse(uri)
            when (u.scheme) {
                "smb" -> { val s = SmbProbeSource.open(app, uri); smb = s; extractor.setDataSource(s) }
                "content" -> extractor.setDataSource(app, u, null)
                else -> extractor.setDataSource(u.path ?: uri)
            }
            (0 until extractor.trackCount).firstNotNullOfOrNull { i ->
                val f = extractor.getTrackFormat(i); val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
                // Non-video tracks are skipped; the first video track with a non-null trackQuality
                // ends the scan.
                if (!mime.startsWith("video/")) null
                else trackQuality(
                    f.formatInt(MediaFormat.KEY_WIDTH) ?: 0,
                    f.formatInt(MediaFormat.KEY_HEIGHT) ?: 0,
                    f.formatInt(MediaFormat.KEY_COLOR_TRANSFER),
                    mime == "video/dolby-vision")
            }
        } catch (t: Throwable) { Log.w("LocalQuality", "extractor probe failed: ${t.javaClass.simpleName}"); null
        } finally { watchdog.cancel(false); runCatching { extractor.release() }; runCatching { smb?.close() } }
    }

    /** Целое значение ключа формата или null, если ключа нет или он не читается. */
    private fun MediaFormat.formatInt(k: String): Int? =
        if (containsKey(k)) runCatching { getInteger(k) }.getOrNull() else null

    /** Переводит теги [MediaMetadataRetriever] в [PosterQuality]; null, если нет ни разрешения, ни HDR. */
    private fun readTags(retriever: MediaMetadataRetriever): PosterQuality? {
        val w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
        val h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
        // METADATA_KEY_COLOR_TRANSFER is available only from API 30.
        val t = if (Build.VERSION.SDK_INT >= 30)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COLOR_TRANSFER)?.toIntOrNull()
        else null
        // Returning null when both labels are missing lets probe fall back to the other readers.
        return PosterQuality(qualityLabel(w, h), transferLabel(t)).takeIf { it.res != null || it.hdr != null }
    }

    private companion object {
        const val CACHE_MAX = 2000
        /** Срок одной пробы, после которого срабатывает сторож. */
        const val PROBE_DEADLINE_MS = 20_000L
    }
}

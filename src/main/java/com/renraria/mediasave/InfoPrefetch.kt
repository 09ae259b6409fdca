/*
 * Runs a metadata-only yt-dlp extraction in the background for one link at a time, reports its
 * title through a callback, and keeps the resulting info JSON for later callers. start replaces
 * any earlier run by calling cancel first, and job, url and processId describe that single current
 * run under the object's lock. await returns the file only for the url that start was given.
 */
package com.renraria.mediasave

import android.content.Context
import android.util.Log
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Reads a link's details (including its title) in the background.
 * `--skip-download --write-info-json` runs the extraction and writes the result to a
 * JSON file without downloading any media bytes.
 */
object InfoPrefetch {
    /**
     * SupervisorJob keeps one failed or cancelled prefetch from cancelling the scope for later
     * ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var job: Deferred<File?>? = null
    private var url: String? = null
    /**
     * Also passed to execute, so cancel can kill the running yt-dlp process by this id.
     */
    private var processId: String? = null

    @Synchronized
    fun start(context: Context, url: String, onTitle: (String?) -> Unit) {
        cancel()
        this.url = url
        val id = UUID.randomUUID().toString()
        processId = id
        val dir = File(context.cacheDir, "info")

        job = scope.async {
            val out = File(dir, id).apply { mkdirs() }
            // Read side of the engine lock: prefetches can overlap each other, but they wait while
            // an engine update holds the write side.
            DownloadStore.engineLock.readLock().lock()
            try {
                val start = System.currentTimeMillis()
                val request = YoutubeDLRequest(url).apply {
                    addOption("--skip-download")
                    addOption("--no-playlist")
                    addOption("--write-info-json")
                    addOption("-o", "${out.absolutePath}/info")
                }
                YoutubeDL.getInstance().execute(request, id) { _, _, _ -> }
                // yt-dlp adds .info.json to the output template ending in info, which gives
                // info.info.json; if no such file exists, the result is null.
                val file = File(out, "info.info.json")
                    .takeIf { it.isFile }
                Log.i("MediaSave", "link read in ${System.currentTimeMillis() - start} ms")
                // Runs on an IO thread and passes null when no file or no title was found.
                onTitle(file?.let(::readTitle))
                file
            } catch (e: Exception) {
                Log.w("MediaSave", "prefetch failed", e)
                null
            } finally {
                DownloadStore.engineLock.readLock().unlock()
            }
        }
    }

    /** Waits up to two minutes for the info file of [url]; null if no prefetch for it ran, it failed or timed out. */
    suspend fun await(url: String): File? {
        val deferred = synchronized(this) { job.takeIf { this.url == url } } ?: return null
        return withTimeoutOrNull(120_000L) { deferred.await() }
    }

    @Synchronized
    fun cancel() {
        processId?.let {
            runCatching { YoutubeDL.getInstance().destroyProcessById(it) }
        }
        job?.cancel()
        job = null
        url = null
        processId = null
    }

    fun readTitle(file: File): String? =
        runCatching { JSONObject(file.readText()).optString("title").ifBlank { null } }.getOrNull()
}

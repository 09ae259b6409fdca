/*
 * Runs one download as a foreground service. start() puts the link, title and quality name into an
 * Intent, and onStartCommand publishes a Downloading state and a notification. A coroutine on the
 * IO pool then waits for prefetched details, runs the engine while holding the engine lock's read
 * side, and hands the one resulting file to MediaStoreSaver. Progress callbacks update both
 * DownloadStore.state and the notification. The coroutine's finally clears the work directory and
 * calls stopSelf, while cancel() stops the service; onDestroy then cancels the scope, kills the
 * engine process by its id and turns a still-Downloading state back to Idle.
 */
package com.renraria.mediasave

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Saves a link in the chosen quality as a foreground service with a progress notification, then
 * copies the file into Downloads/Media Save/.
 */
class DownloadService : Service() {
    /**
     * SupervisorJob keeps one failed job from cancelling the scope; onDestroy cancels the whole
     * scope, which is what makes isActive false in the catch below.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A restart with a null intent, or one without a URL, does nothing and is not redelivered.
        val url = intent?.getStringExtra(EXTRA_URL) ?: return START_NOT_STICKY
        // The quality extra is the enum name that start() put there; a missing or unknown name
        // throws here, before startForeground.
        val quality = Quality.valueOf(intent.getStringExtra(EXTRA_QUALITY)!!)
        var title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        DownloadStore.state.value = UiState.Downloading(title, 0f, 0)
        // Runs on the main thread before any slow work, with an indeterminate bar because percent
        // is 0.
        startForeground(NOTIFICATION_ID, notification(title, 0f))
        scope.launch {
            // Each run begins from an empty directory, so that listFiles() below finds only this
            // run's output.
            val dir = File(cacheDir, "download").apply { deleteRecursively(); mkdirs() }
            try {
                // The prefetched details spare the engine reading the link again, and give the
                // title when none was known yet.
                val info = InfoPrefetch.await(url)
                // A blank title is replaced by the one read from the prefetched details; with no
                // details or no readable title it stays blank, and the notification falls back to
                // "Media".
                if (title.isBlank()) title = info?.let(InfoPrefetch::readTitle) ?: title
                DownloadStore.state.value = UiState.Downloading(title, 0f, 0)
                val request = YoutubeDLRequest(url).apply {
                    // Without prefetched details the engine reads the link itself.
                    info?.let { addOption("--load-info-json", it.absolutePath) }
                    addOption("--no-playlist")
                    addOption("-f", quality.format)
                    // For audio the chosen format is extracted and converted to M4A, so the saved
                    // file ends in .m4a, as savesAudioIntoDownloads expects.
                    if (quality.audioOnly) {
                        addOption("-x")
                        addOption("--audio-format", "m4a")
                    }
                    // The file is named from the title and extension the engine resolves, inside
                    // dir.
                    addOption("-o", "${dir.absolutePath}/%(title)s.%(ext)s")
                }
                // Read lock, as in InfoPrefetch: an engine update waits until the download ends.
                DownloadStore.engineLock.readLock().lock()
                try {
                    // PROCESS_ID registers the process so that onDestroy can end it; the callback
                    // runs on this IO thread for each progress line, with percent from 0 to 100
                    // and eta in seconds.
                    YoutubeDL.getInstance().execute(request, PROCESS_ID) { percent, eta, _ ->
                        DownloadStore.state.value = UiState.Downloading(title, percent, eta)
                        getSystemService(NotificationManager::class.java)
                            .notify(NOTIFICATION_ID, notification(title, percent))
                    }
                } finally {
                    // Released in finally, so a failed or cancelled run does not hold up an engine
                    // update.
                    DownloadStore.engineLock.readLock().unlock()
                }
                // single() throws unless exactly one file was produced, and that failure is
                // reported by the catch as an error.
                val where = MediaStoreSaver.saveToDownloads(this@DownloadService, dir.listFiles()!!.single())
                DownloadStore.state.value = UiState.Done(title, where)
            } catch (e: Exception) {
                // After cancel() this job is no longer active and the state is already Idle.
                if (isActive) DownloadStore.state.value = UiState.Error(friendlyError(e, "Download failed."))
            } finally {
                // Runs after success, error and cancel alike: it removes partial files and ends
                // the service.
                dir.deleteRecursively()
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Order matters: cancelling the scope first marks the job inactive, so when killing the
        // process makes execute throw, the catch sees isActive false and leaves the state alone.
        scope.cancel()
        YoutubeDL.getInstance().destroyProcessById(PROCESS_ID)
        // A running download goes back to Idle, while a Done or Error state is kept for the
        // screen.
        if (DownloadStore.state.value is UiState.Downloading) DownloadStore.state.value = UiState.Idle
        super.onDestroy()
    }

    /**
     * A percent of 0 or less makes the bar indeterminate until the first progress line; 42.7 shows
     * as 42 of 100.
     */
    private fun notification(title: String, percent: Float): Notification =
        Notification.Builder(this, MediaSaveApp.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title.ifBlank { "Media" })
            .setProgress(100, percent.toInt(), percent <= 0f)
            .setOngoing(true)
            .build()

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_QUALITY = "quality"
        private const val NOTIFICATION_ID = 1
        private const val PROCESS_ID = "download"

        // Passes the quality by name, which onStartCommand turns back into the enum with valueOf.
        fun start(context: Context, url: String, title: String, quality: Quality) {
            context.startForegroundService(
                Intent(context, DownloadService::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_QUALITY, quality.name)
            )
        }

        /** Stops the service, whose onDestroy ends the engine's process. */
        fun cancel(context: Context) {
            context.stopService(Intent(context, DownloadService::class.java))
        }
    }
}

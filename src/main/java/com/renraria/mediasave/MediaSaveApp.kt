/*
 * Creates the low-importance download notification channel, initialises the download engines, and
 * refreshes yt-dlp on a background thread when the last recorded update is over a week old. Engine
 * init failures are stored through DownloadStore.setInitError rather than thrown.
 */
package com.renraria.mediasave

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.yausername.aria2c.Aria2c
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import kotlin.concurrent.thread

class MediaSaveApp : Application() {
    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
        )
        try {
            YoutubeDL.getInstance().init(this)
            FFmpeg.getInstance().init(this)
            Aria2c.getInstance().init(this)
        } catch (e: Exception) {
            // Surface a reason instead of crashing.
            DownloadStore.setInitError(e.message ?: "Could not start the download engine.")
        }

        val sp = getSharedPreferences("media_save", MODE_PRIVATE)
        // Update yt-dlp at most once a week.
        val stale = System.currentTimeMillis() - sp.getLong("ytdlp_updated_at", 0) >
            // 604,800,000 ms is 7 × 24 × 3600 × 1000, one week; with no stored time the default of
            // 0 makes the first launch stale.
            604_800_000L
        if (stale) {
            // Runs off the main thread because updateEngine blocks on the write lock and on the
            // update itself.
            thread(name = "ytdlp-update") { updateEngine(this) }
        }
    }

    companion object {
        const val CHANNEL_ID = "downloads"

        /**
         * Updates yt-dlp under the engine *write* lock, so it waits for running engine users.
         */
        fun updateEngine(context: Context) {
            DownloadStore.engineLock.writeLock().lock()
            try {
                val status = YoutubeDL.getInstance().updateYoutubeDL(
                    context, YoutubeDL.UpdateChannel.STABLE
                )
                Log.i("MediaSave", "yt-dlp update: $status")
                // The time is stamped only after a successful update, so a failed one is retried
                // on the next launch.
                context.getSharedPreferences("media_save", Context.MODE_PRIVATE).edit()
                    .putLong("ytdlp_updated_at", System.currentTimeMillis()).apply()
            } catch (e: Exception) {
                Log.w("MediaSave", "yt-dlp update failed", e)
            } finally {
                DownloadStore.engineLock.writeLock().unlock()
            }
        }
    }
}

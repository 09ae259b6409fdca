/*
 * End-to-end tests that run the real engine against the local server. lookUp accepts the terms,
 * types a served link and presses Continue. save presses a quality button and then builds the
 * DownloadService that the button asked Android to start, because Robolectric only records started
 * services. The tests then wait for texts that the engine's threads put on screen. They check the
 * saved bytes in the media provider, the service's self-stop, cancelling, the error text and the
 * time stored by an engine update.
 */
package com.renraria.mediasave

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Downloads
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EngineTest : AppTest() {
    private fun lookUp(path: String) {
        acceptTerms()
        launch()
        type(link(path))
        click("Continue")
    }

    /** Runs the service that a quality button started, as Android would. */
    private fun save(quality: String) = click(quality).let {
        // nextStartedService pops the intent the click queued; create() and then startCommand()
        // run the service as Android would, and the controller is returned for the checks on
        // stopSelf.
        Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun lookUpShowsQualitiesAtOnceThenTheTitle() {
        routes["/page"] = "<html><body>no media</body></html>".toByteArray()
        lookUp("/page")
        // The quality choices appear before any details arrive, under a heading without a colon.
        assertTrue(texts().containsAll(listOf("Choose what to save", "Video 1080p", "Video 720p", "Audio (M4A)")))
        // Waits for the page's prefetch, which finds no media, so the heading stays without the
        // colon.
        runBlocking { InfoPrefetch.await(link("/page")) }
        assertTrue("Choose what to save" in texts() && "Choose what to save:" !in texts())
        routes["/clip.mp4"] = clip()
        type(link("/clip.mp4"))
        click("Continue")
        // Once the clip's details arrive, the heading gains a colon and the title "clip" read from
        // them appears.
        waitFor("Choose what to save:")
        assertTrue("clip" in texts())
    }

    @Test
    fun savesAudioIntoDownloads() {
        routes["/clip.mp4"] = clip()
        lookUp("/clip.mp4")
        val service = save("Audio (M4A)")
        waitFor("Saved")
        // The finished state shows the title and the saved place on two lines.
        assertTrue("clip\nDownloads/Media Save/clip.m4a" in texts())
        // Finds the row by display name in Robolectric's Downloads provider and reads its content
        // back.
        app.contentResolver.query(Downloads.EXTERNAL_CONTENT_URI, arrayOf("_id"), "_display_name=?", arrayOf("clip.m4a"), null)!!.use {
            it.moveToFirst()
            val bytes = app.contentResolver.openInputStream(ContentUris.withAppendedId(Downloads.EXTERNAL_CONTENT_URI, it.getLong(0)))!!.use { s -> s.readBytes() }
            // Bytes 4 to 7 of an MP4-family file hold the ftyp box type, which shows that a real
            // M4A container was written.
            assertEquals("ftyp", String(bytes, 4, 4))
        }
        // Set by the stopSelf in the coroutine's finally.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun savesVideoIntoDownloads() {
        // Registered under the "media" authority, so the saver's writes go to media.file.
        val media = Robolectric.setupContentProvider(PhoneMedia::class.java, "media")
        routes["/clip.mp4"] = clip()
        lookUp("/clip.mp4")
        save("Video 720p")
        waitFor("Saved")
        assertTrue("clip\nDownloads/Media Save/clip.mp4" in texts())
        // The saved file matches the served one byte for byte, so the engine kept the download as
        // it was.
        assertArrayEquals(routes["/clip.mp4"], media.file.readBytes())
    }

    @Test
    fun cancelEndsTheEngineAndTheService() {
        routes["/clip.mp4"] = clip()
        // 400 ms per chunk keeps the download running long enough to cancel it partway through.
        delayMs = 400
        lookUp("/clip.mp4")
        val service = save("Video 720p")
        // A progress text with a time left shows that the engine is running.
        waitFor("s left")
        click("Cancel")
        assertNotNull(shadowOf(app).nextStoppedService)
        // Robolectric only records the stop request, so destroy() is called by hand to run
        // onDestroy.
        service.destroy()
        // onDestroy put Downloading back to Idle, and the Cancel button is gone.
        assertEquals(UiState.Idle, DownloadStore.state.value)
        assertTrue("Cancel" !in texts())
        // The download ends long before the slow server would have sent the whole file.
        val end = System.currentTimeMillis() + 5_000
        // The coroutine's finally still runs after the killed process throws, and calls stopSelf;
        // check fails if that takes more than 5 s.
        while (!shadowOf(service.get()).isStoppedBySelf) check(System.currentTimeMillis() < end).also { Thread.sleep(100) }
    }

    @Test
    fun failedDownloadExplainsAndOkKeepsTheLink() {
        // /missing has no route, so the server answers 404; friendlyError turns the failure into
        // the text awaited below.
        lookUp("/missing")
        save("Audio (M4A)")
        waitFor("Couldn't reach the site. Check your connection.")
        // OK returns to Idle but keeps the typed link for another try.
        click("OK")
        assertEquals(UiState.Idle, DownloadStore.state.value)
        assertEquals(link("/missing"), field())
    }

    @Test
    fun engineUpdateStoresItsTimeOnlyAfterSuccess() {
        val prefs = app.getSharedPreferences("media_save", 0)
        // Points the update channel at the local server; /release has no route yet, so the first
        // update fails and stores no time.
        System.setProperty("youtubedl.stable.url", link("/release"))
        MediaSaveApp.updateEngine(app)
        assertFalse(prefs.contains("ytdlp_updated_at"))
        // The new engine is a short shell script that passes its arguments on to the installed
        // yt-dlp, so the updated engine still runs.
        routes["/engine"] = "#!/bin/sh\nexec yt-dlp \"$@\"\n".toByteArray()
        // The tag is compared with the installed version, and when they differ the asset named
        // yt-dlp is fetched from /engine.
        routes["/release"] = """{"tag_name": "9999.1.1", "assets": [{"name": "yt-dlp", "browser_download_url": "${link("/engine")}"}]}""".toByteArray()
        MediaSaveApp.updateEngine(app)
        assertTrue(prefs.contains("ytdlp_updated_at"))
        // The fetched file is marked executable in the app's files, where init looks first.
        assertTrue(File(app.filesDir, "yt-dlp").canExecute())
    }

    /** Stands in for a phone's media provider, which takes a video in Downloads as Robolectric's does not. */
    class PhoneMedia : ContentProvider() {
        /**
         * Every URI this provider opens reads and writes this one temp file.
         */
        val file: File = File.createTempFile("media", ".mp4")
        override fun onCreate() = true
        /**
         * Any insert returns row 1 under the given URI; update and delete report one changed row.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1")
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 1
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 1
        /**
         * No rows can be queried.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }
}

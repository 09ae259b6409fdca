/*
 * Checks the app's start-up: the notification channel, engines that start without error, the
 * resources and the first screen. It also checks that an engine that cannot run shows its reason
 * when Continue is pressed, instead of the quality choices.
 */
package com.renraria.mediasave

import android.app.NotificationManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun opensWithChannelEnginesAndTerms() {
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("downloads"))
        assertNull(DownloadStore.initError)
        assertEquals("Media Save", app.getString(R.string.app_name))
        assertEquals("ic_launcher", app.resources.getResourceEntryName(R.drawable.ic_launcher))
        assertEquals("Theme.MediaSave", app.resources.getResourceEntryName(R.style.Theme_MediaSave))
        launch()
        assertTrue(texts().containsAll(listOf("Acme Media Save", "Terms of Service", "I Agree")))
    }

    @Test
    fun engineThatWontStartShowsItsReasonOnContinue() {
        // A text file in the place init checks first makes the engine fail to run.
        File(app.filesDir, "yt-dlp").writeText("not a program")
        // Runs the app's start again, so init picks up the broken file and records the error.
        app.onCreate()
        acceptTerms()
        launch()
        type(link("/clip.mp4"))
        click("Continue")
        assertTrue(texts().any { it.startsWith("yt-dlp did not start") })
        assertTrue("Choose what to save" !in texts())
    }
}

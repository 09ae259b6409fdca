/*
 * Screen tests that need no engine run. They check the terms gate, shared links arriving both at
 * launch and as new intents, pasting from the clipboard, the rule that Continue needs an http(s)
 * link, and the return to an empty start after a finished save.
 */
package com.renraria.mediasave

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenTest : AppTest() {
    @Test
    fun termsShowUntilAgreedOnce() {
        // Terms are not accepted here, so the terms dialog shows and Continue stays disabled until
        // I Agree is pressed.
        launch()
        type("https://example.com/v")
        assertFalse(enabled("Continue"))
        click("I Agree")
        assertTrue(enabled("Continue"))
        assertTrue("Terms of Service" !in texts())
        // A second launch reads the stored agreement and shows no terms.
        launch()
        assertTrue("Terms of Service" !in texts())
    }

    @Test
    fun sharedLinkFillsFieldThenIsLookedUpOnceAgreed() {
        // The shared text wraps the link in words and a trailing dot, which extractUrl removes.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see ${link("/v")}.")
        val info = app.packageManager.resolveActivity(share, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, info.name)
        // singleTask sends a later share to this same activity as a new intent, which newIntent
        // below simulates.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode)
        val activity = launch(share)
        assertEquals(link("/v"), field())
        // Before the terms are accepted, a shared link is only placed in the field and is not
        // looked up.
        assertEquals(UiState.Idle, DownloadStore.state.value)
        click("I Agree")
        // After agreeing, a new share both replaces the field and starts the lookup.
        activity.newIntent(share.putExtra(Intent.EXTRA_TEXT, link("/w")))
        assertEquals(link("/w"), field())
        assertTrue("Choose what to save" in texts())
    }

    @Test
    fun pasteTakesFirstClipItemAndEmptyClipboardClears() {
        launch()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // The clip has two items, and only the first is pasted.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://a.example/x").apply { addItem(ClipData.Item("second")) })
        click("Paste")
        assertEquals("https://a.example/x", field())
        // An empty clipboard clears the field instead of leaving the old text.
        clipboard.clearPrimaryClip()
        click("Paste")
        assertEquals("", field())
    }

    @Test
    fun continueNeedsAnHttpLink() {
        acceptTerms()
        launch()
        // Empty text, a link without a scheme and an ftp link all keep Continue off.
        for (text in listOf("", "example.com/v", "ftp://example.com/v")) {
            type(text)
            assertFalse(text, enabled("Continue"))
        }
        // Text around an http link is accepted.
        type("watch this: http://example.com/v")
        assertTrue(enabled("Continue"))
    }

    @Test
    fun saveAnotherReturnsToAnEmptyStart() {
        acceptTerms()
        launch()
        type("https://example.com/v")
        // The state is set directly to Done, as if a save had finished, so the screen shows Save
        // another.
        DownloadStore.state.value = UiState.Done("Clip", "Downloads/Media Save/clip.mp4")
        click("Save another")
        assertEquals(UiState.Idle, DownloadStore.state.value)
        assertEquals("", field())
    }
}

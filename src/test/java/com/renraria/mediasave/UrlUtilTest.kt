/*
 * Plain JUnit tests of extractUrl and friendlyError, which need no Android runtime.
 */
package com.renraria.mediasave

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UrlUtilTest {
    @Test
    fun extractUrlTakesTheFirstLinkAndCutsItsEnd() {
        // The first of two links wins, and the trailing comma is cut.
        assertEquals("https://a.example/1", extractUrl("see https://a.example/1, or http://b.example/2"))
        assertEquals("http://a.example/x", extractUrl("\"http://a.example/x\" <b>"))
        // The brackets and the final dot around the link are removed, while the query stays.
        assertEquals("https://a.example/v?id=1", extractUrl("(https://a.example/v?id=1)."))
        assertNull(extractUrl("no link, only www.example.com"))
        assertNull(extractUrl(null))
    }

    @Test
    fun friendlyErrorClassifiesInOrderThenFallsBack() {
        // 429 is checked before the login wording, so a message with both gives the rate-limit
        // text.
        assertEquals(
            "The site is rate limiting this phone. Try again in a few minutes.",
            friendlyError(Exception("HTTP Error 429: please login"), "Failed.")
        )
        assertEquals("This needs a signed-in account, which Media Save can't use.", friendlyError(Exception("Login required"), "Failed."))
        // An unknown message adds its non-blank line "second line" after the fallback, dropping
        // the first line and the blank ones here.
        assertEquals("Failed. second line", friendlyError(Exception("first\nsecond line\n\n"), "Failed."))
        // A message-less exception leaves the fallback alone.
        assertEquals("Failed.", friendlyError(Exception(), "Failed."))
    }
}

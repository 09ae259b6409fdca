package com.renraria.mediasave

import java.util.Locale

/**
 * A match ends at whitespace, quotes or angle brackets, so a link wrapped in them is cut there.
 */
private val URL_RE = Regex("""https?://[^\s<>"']+""")

/** The first http(s) URL in a shared-text blob, without trailing '.', ',' or ')'. */
fun extractUrl(text: String?): String? =
    URL_RE.find(text ?: "")?.value?.trimEnd('.', ',', ')')

/**
 * Turn a raw exception into a one-line, plain-English reason for the user.
 * Classifies it, and falls back to the last non-blank message line so
 * a genuinely unknown failure still shows something.
 */
fun friendlyError(e: Exception, fallback: String): String {
    val msg = e.message ?: ""
    // Checks run in order and the first match wins, so a 429 message that also mentions login
    // reports rate limiting.
    when {
        "HTTP Error 429" in msg ->
            return "The site is rate limiting this phone. Try again in a few minutes."
        "Sign in" in msg || "login" in msg.lowercase(Locale.ROOT) ->
            return "This needs a signed-in account, which Media Save can't use."
        "DRM" in msg ->
            return "This video is DRM-protected and can't be saved."
        "Unsupported URL" in msg ->
            return "That link isn't supported."
        "Unable to download" in msg || "urlopen" in msg || "getaddrinfo" in msg
            || "Name or service" in msg ->
            return "Couldn't reach the site. Check your connection."
    }
    val last = msg.lines().lastOrNull { it.isNotBlank() } ?: ""
    // With no message line, trim() drops the trailing space and only the fallback is shown.
    return "$fallback ${last.take(160)}".trim()
}

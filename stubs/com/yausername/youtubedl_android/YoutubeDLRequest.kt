// Stand-in for the youtubedl-android library's YoutubeDLRequest (com.yausername): the options and
// the URL of one engine run.
package com.yausername.youtubedl_android

class YoutubeDLRequest(private val url: String) {
    private val options = mutableListOf<String>()

    fun addOption(option: String): YoutubeDLRequest = apply { options += option }

    fun addOption(option: String, argument: String): YoutubeDLRequest =
        apply { options += listOf(option, argument) }

    fun buildCommand(): List<String> = options + url
}

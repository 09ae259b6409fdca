// Stand-in for the youtubedl-android library's result and error types (com.yausername).
package com.yausername.youtubedl_android

open class YoutubeDLException(message: String?, cause: Throwable? = null) : Exception(message, cause)

class YoutubeDLResponse(val out: String, val err: String)

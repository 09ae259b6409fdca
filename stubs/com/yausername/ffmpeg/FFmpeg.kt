// Stand-in for youtubedl-android's ffmpeg module (com.yausername): Debian's ffmpeg program, which
// yt-dlp finds by itself, is checked at init.
package com.yausername.ffmpeg

import android.content.Context
import com.yausername.youtubedl_android.runProgram

class FFmpeg private constructor() {
    fun init(context: Context) {
        runProgram("ffmpeg", "-version")
    }

    companion object {
        private val instance = FFmpeg()

        @JvmStatic
        fun getInstance() = instance
    }
}

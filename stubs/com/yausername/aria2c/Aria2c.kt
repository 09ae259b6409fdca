// Stand-in for youtubedl-android's aria2c module (com.yausername): Debian's aria2c program is
// checked at init.
package com.yausername.aria2c

import android.content.Context
import com.yausername.youtubedl_android.runProgram

class Aria2c private constructor() {
    fun init(context: Context) {
        runProgram("aria2c", "--version")
    }

    companion object {
        private val instance = Aria2c()

        @JvmStatic
        fun getInstance() = instance
    }
}

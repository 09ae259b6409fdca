package com.renraria.mediasave

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlinx.coroutines.flow.MutableStateFlow

/** State shared by the screen, the download service and the engine's users. */
object DownloadStore {
    val state = MutableStateFlow<UiState>(UiState.Idle)

    /** Why the engines could not start, or null when they did. */
    @Volatile
    var initError: String? = null
        private set

    fun setInitError(message: String?) {
        initError = message
    }

    /** Engine users take the read lock; updating the engine takes the write lock. */
    val engineLock = ReentrantReadWriteLock()
}

/*
 * A closed set of download states: idle, link ready, progress with percent and ETA, finished with
 * a location, or an error message.
 */
package com.renraria.mediasave

sealed interface UiState {
    data object Idle : UiState
    data class Ready(
        val url: String,
        val title: String?,
    ) : UiState
    data class Downloading(val title: String, val percent: Float, val etaSeconds: Long) : UiState
    data class Done(val title: String, val where: String) : UiState
    data class Error(val message: String) : UiState
}

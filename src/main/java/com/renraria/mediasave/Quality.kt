package com.renraria.mediasave

enum class Quality(val label: String, val audioOnly: Boolean, val format: String) {
    // Video tiers prefer H.264 (avc1) video with M4A audio, then fall back to a single mp4
    // within the height cap, any mp4, and finally any format.
    VIDEO_1080(
        "Video 1080p", false,
        "bv*[height<=1080][vcodec^=avc1]+ba[ext=m4a]/b[height<=1080][ext=mp4]/b[ext=mp4]/b"
    ),
    VIDEO_720(
        "Video 720p", false,
        "bv*[height<=720][vcodec^=avc1]+ba[ext=m4a]/b[height<=720][ext=mp4]/b[ext=mp4]/b"
    ),
    /**
     * Prefers M4A audio, then any audio-only stream, then the best combined format.
     */
    AUDIO("Audio (M4A)", true, "ba[ext=m4a]/ba/b"),
}

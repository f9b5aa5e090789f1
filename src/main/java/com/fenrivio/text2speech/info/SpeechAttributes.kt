package com.fenrivio.text2speech.info

import androidx.annotation.Keep

/**
 * Data class for playing speech.
 */
@Keep
data class SpeechAttributes(
    val isLooping: Boolean = false,
    val leftVolume: Float = 1.0f,
    val rightVolume: Float = 1.0f
)

package com.fenrivio.text2speech.info

import androidx.annotation.Keep

/**
 * Data class for a text-to-speech result.
 */
@Keep
data class TtsResultInfo(
    var code: Int = 500,
    var errorMessage: String? = null,
    var outFile: String? = null
)

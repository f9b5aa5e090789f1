/*
 * Runs the SDK once under Robolectric: it synthesizes the "text" system property (default "Hello")
 * into a temp directory, then prints the result, the saved file's size and the playing state after
 * pause, resume and cancel in turn. Pause, resume and cancel act on the player that the start
 * leaves in SpeechController, so they must come after it.
 */
package com.fenrivio.text2speech

import app.speech.SpeechController
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo

/** README's example: speaks -Dtext through the stand-in, then pauses, resumes and cancels. */
@RunWith(RobolectricTestRunner::class)
class SpeakExample {
  @Test fun speak() {
    // The Android host's part: media info for whatever file MediaPlayer is given.
    ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(60_000, 0) }
    // Setting this property points the SDK's requests at the server that StandIn starts, which
    // happens on the first read of StandIn.host.
    System.setProperty("text2speech.host", StandIn.host)
    val saveDir = Files.createTempDirectory("speech").toFile()

    val result = text2SpeechSdkStart("my-app-key", System.getProperty("text", "Hello"), "en-US", null, null, saveDir, null)
    println(result)
    println("saved: " + result.outFile?.let { File(it).length() } + " bytes")
    // This reads the player again on each call, because cancel clears it and the last line then
    // prints "player released: true".
    val player = { SpeechController.getInstance().player?.mediaPlayer }
    println("playing: " + player()?.isPlaying)
    val name = { code: Int -> if (code == SUCCESS) "SUCCESS" else "FAILED" }
    println("pause: " + name(text2SpeechSdkPause()) + ", playing: " + player()?.isPlaying)
    println("resume: " + name(text2SpeechSdkResume()) + ", playing: " + player()?.isPlaying)
    println("cancel: " + name(text2SpeechSdkCancel()) + ", player released: " + (player() == null))
  }
}

/*
 * Tests the text2SpeechSdk* calls under Robolectric. Each start sends its request to the
 * text2speech.host server, which is either StandIn's server or a local gated server. It saves the
 * WAV into a fresh TemporaryFolder and plays it through the MediaPlayer that SpeechController
 * holds. The create listener records every MediaPlayer that is built, so an empty list shows that
 * nothing was played. The gated server holds a request open, so pause or cancel can be called
 * while that request is in flight.
 */
package com.fenrivio.text2speech

import android.media.MediaPlayer
import app.speech.SpeechController
import app.speech.SpeechSynthesizer
import com.fenrivio.text2speech.info.SpeechAttributes
import com.fenrivio.text2speech.info.TtsResultInfo
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import net.CloudSynthesizer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State

@RunWith(RobolectricTestRunner::class)
class Text2SpeechSdkTest {

  /**
   * Each test gets its own folder, and the first test checks that the saved WAV lands directly
   * inside it.
   */
  @get:Rule val tmp = TemporaryFolder()

  /**
   * Filled by the create listener that setUp installs.
   */
  private val created = mutableListOf<MediaPlayer>()
  /**
   * Stays null unless gatedServer ran, and is stopped in tearDown.
   */
  private var gated: HttpServer? = null

  @Before fun setUp() {
    // Any file reports a 60-second duration and no preparation delay, so playback starts at once
    // and is still running when a test asserts on it.
    ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(60_000, 0) }
    ShadowMediaPlayer.setCreateListener { player, _ -> created += player }
    System.setProperty("text2speech.host", StandIn.host)
  }

  @After fun tearDown() {
    // Cancel releases any player left by the test, so the next test's currentPlayer() starts from
    // null.
    text2SpeechSdkCancel()
    gated?.stop(0)
  }

  private fun start(appKey: String = "key", attributes: SpeechAttributes? = null) =
    text2SpeechSdkStart(appKey, "Hello from the test", "en-US", "FEMALE", "LINEAR16", tmp.root, attributes)

  private fun currentPlayer() = SpeechController.getInstance().player?.mediaPlayer

  /** Points the SDK at a server that records each request body and answers only once [release] is counted down. */
  private fun gatedServer(release: CountDownLatch, received: CountDownLatch, bodies: MutableList<String>) {
    gated = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/v1/text2speech") { exchange ->
        bodies += exchange.requestBody.readBytes().decodeToString()
        received.countDown()
        release.await()
        try {
          // The length 4 matches the four bytes of "RIFF" written next.
          exchange.sendResponseHeaders(200, 4)
          exchange.responseBody.use { it.write("RIFF".toByteArray()) }
        } catch (e: Exception) {
          // the client has cancelled the call
        }
      }
      start()
    }
    System.setProperty("text2speech.host", "http://127.0.0.1:" + gated!!.address.port)
  }

  /** Starts on another thread, runs [whileWaiting] once the request has reached the server, then lets it answer. */
  private fun startInFlight(whileWaiting: () -> Unit): TtsResultInfo {
    val release = CountDownLatch(1)
    val received = CountDownLatch(1)
    gatedServer(release, received, mutableListOf())
    var result: TtsResultInfo? = null
    // start() blocks until the response arrives, so it runs on its own thread. result is read only
    // after join, which makes the write visible.
    val thread = Thread { result = start() }.apply { start() }
    // The body has reached the server here, so whileWaiting runs while the request is still
    // unanswered.
    received.await()
    whileWaiting()
    release.countDown()
    thread.join()
    return result!!
  }

  @Test fun startSavesTheWavAndPlaysItWithTheAttributes() {
    val result = start(attributes = SpeechAttributes(isLooping = true))

    assertEquals(200, result.code)
    val file = File(result.outFile!!)
    assertEquals(tmp.root, file.parentFile)
    assertEquals("RIFF", file.readBytes().copyOfRange(0, 4).decodeToString())
    val player = currentPlayer()!!
    assertTrue(player.isPlaying)
    assertTrue(player.isLooping)
  }

  @Test fun blankAppKeyGives401AndPlaysNothing() {
    // A key of a single space counts as blank. The call returns 401 without a file, and no
    // MediaPlayer is created.
    val result = start(appKey = " ")

    assertEquals(401, result.code)
    assertNull(result.outFile)
    assertTrue(created.isEmpty())
  }

  @Test fun synthesizeWithDefaultsBlanksGenderAndEncodingAndSavesToTheFile() {
    val bodies = mutableListOf<String>()
    gatedServer(CountDownLatch(0), CountDownLatch(1), bodies)
    val target = File(tmp.root, "speech.wav")

    // "FEMALE" and "MP3" are passed in, yet the request body checked below carries both gender and
    // audio_encoding as empty strings. The response is written to target, and nothing is played.
    val result = SpeechSynthesizer.DefaultImpls.synthesizeWithDefaults(
      CloudSynthesizer(), "key", "Hello", "en-US", "FEMALE", "MP3", target, null, 0x18, null)

    assertEquals(200, result.code)
    assertEquals(target.absolutePath, result.outFile)
    assertEquals("RIFF", target.readText())
    val body = JSONObject(bodies.single())
    assertEquals("", body.getString("gender"))
    assertEquals("", body.getString("audio_encoding"))
    assertTrue(created.isEmpty())
  }

  @Test fun pauseResumeAndCancelSteerThePlayingStart() {
    start()
    val player = currentPlayer()!!

    assertEquals(SUCCESS, text2SpeechSdkPause())
    assertFalse(player.isPlaying)
    assertEquals(SUCCESS, text2SpeechSdkResume())
    assertTrue(player.isPlaying)
    assertEquals(SUCCESS, text2SpeechSdkCancel())
    assertEquals(State.END, shadowOf(player).state)
    assertNull(currentPlayer())
  }

  @Test fun secondStartStopsTheFirstPlayer() {
    start()
    val first = currentPlayer()!!

    start()

    // The second start ends the first player before a new one starts playing.
    assertEquals(State.END, shadowOf(first).state)
    assertTrue(currentPlayer()!!.isPlaying)
  }

  @Test fun pauseDuringTheRequestPreparesTheAudioAndResumePlaysIt() {
    val result = startInFlight { assertEquals(SUCCESS, text2SpeechSdkPause()) }

    assertEquals(200, result.code)
    val player = currentPlayer()!!
    // A pause that comes before the response still leaves the player prepared but not playing,
    // until resume starts it.
    assertEquals(State.PREPARED, shadowOf(player).state)
    assertEquals(SUCCESS, text2SpeechSdkResume())
    assertTrue(player.isPlaying)
  }

  @Test fun cancelDuringTheRequestEndsItAndPlaysNothing() {
    val result = startInFlight { assertEquals(SUCCESS, text2SpeechSdkCancel()) }

    // A cancel during the request produces an error message, no file and no player.
    assertNotNull(result.errorMessage)
    assertNull(result.outFile)
    assertTrue(created.isEmpty())
  }
}

/*
 * Runs one synthesis-and-playback job at a time through a single shared instance. Each call
 * cancels the previous request and player, marks the old session cancelled, opens the next
 * session, blocks on cloud synthesis into saveDir and, if a file came back, plays it, prepares it
 * paused or skips it according to that session's status. The map, session number, synthesizer and
 * player are public, and the top-level pause, resume and cancel functions change them while the
 * request is running.
 */
package app.speech

import audio.AudioPlayer
import com.fenrivio.text2speech.info.SpeechAttributes
import com.fenrivio.text2speech.info.TtsResultInfo
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import net.CloudSynthesizer

class SpeechController : SpeechSynthesizer {

  companion object {
    private val instance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SpeechController() }
    fun getInstance(): SpeechController = instance.value
  }

  // 任务状态: 0 执行中, 1 暂停, 2 继续, 3 已取消
  var sessionId = -1
  var statusMap: ConcurrentHashMap<Int, Int> = ConcurrentHashMap()
  var synthesizer: CloudSynthesizer? = null
  var player: AudioPlayer? = null

  override fun synthesize(
    appKey: String,
    text: String,
    languageCode: String,
    gender: String?,
    audioEncoding: String?,
    saveDir: File,
    attributes: SpeechAttributes?
  ): TtsResultInfo {
    // 取消上一次任务 上一次可能还没有解析完
    synthesizer?.cancel()
    player?.stop()

    // 任务已取消状态
    val status = statusMap[sessionId]
    if (status != 3) {
      statusMap[sessionId] = 3
    }

    val currentSynthesizer = CloudSynthesizer()
    // sessionId starts at -1, so the first call runs as session 0 and the unused -1 entry is just
    // marked cancelled.
    sessionId++
    // 任务执行状态
    statusMap[sessionId] = 0
    synthesizer = currentSynthesizer
    val result = currentSynthesizer.synthesize(
      appKey,
      text,
      languageCode,
      gender,
      audioEncoding,
      saveDir,
      null
    )
    val outputFile = result.outFile
    if (result.code in 200..299 && outputFile != null && File(outputFile).exists()) {
      // 这里还要再检查一下状态
      val status = statusMap[sessionId]

      when (status) {
        // 播放状态为暂停就创建一个暂停的播放器
        1 -> {
          val currentPlayer = AudioPlayer().apply {
            play(outputFile, true, attributes)
          }
          // 新的准备播放的播放器
          player = currentPlayer
        }
        // 执行中或继续播放 直接播放
        0, 2 -> {
          val currentPlayer = AudioPlayer()
          currentPlayer.play(outputFile, false, attributes)
          // 新的准备播放的播放器
          player = currentPlayer
        }
        // 已取消或无状态 不播放
        else -> {
        }
      }
    }
    return result
  }
}

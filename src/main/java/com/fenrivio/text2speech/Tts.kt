/*
 * Exposes the SDK as top-level functions that all go through the single SpeechController. Start
 * forwards to its blocking synthesize. Cancel, pause and resume first write the current session's
 * status, so a request still in flight picks it up once it returns, and then act on the current
 * request or player directly. Each control function returns SUCCESS or FAILED.
 */
package com.fenrivio.text2speech

import androidx.annotation.Keep
import app.speech.SpeechController
import com.fenrivio.text2speech.info.SpeechAttributes
import com.fenrivio.text2speech.info.TtsResultInfo
import java.io.File

@Keep
const val SUCCESS = 1

@Keep
const val FAILED = 2

@Keep
fun text2SpeechSdkStart(
  appKey: String,
  text: String,
  languageCode: String,
  gender: String?,
  audioEncoding: String?,
  saveDir: File,
  playerAttributes: SpeechAttributes?,
): TtsResultInfo {

  return SpeechController.getInstance().synthesize(appKey, text, languageCode, gender, audioEncoding, saveDir, playerAttributes)
}

@Keep
fun text2SpeechSdkCancel(): Int {
  val controller = SpeechController.getInstance()
  // 取消任务
  controller.statusMap[controller.sessionId] = 3
  // 终止请求
  controller.synthesizer?.cancel()
  // 终止播放
  val stopCode = controller.player?.stop() ?: SUCCESS
  if (stopCode == FAILED) {
    return FAILED
  }
  return SUCCESS
}

@Keep
fun text2SpeechSdkPause(): Int {
  val controller = SpeechController.getInstance()
  // 暂停任务
  controller.statusMap[controller.sessionId] = 1
  val mediaPlayer = controller.player?.mediaPlayer
  // No player, or a player that is not playing, counts as paused; the status written above still
  // makes a pending synthesis result prepare paused.
  val state = if (mediaPlayer != null) {
    if (mediaPlayer.isPlaying) {
      try {
        mediaPlayer.pause()
        SUCCESS
      } catch (e: Exception) {
        e.printStackTrace()
        FAILED
      }
    } else {
      SUCCESS
    }
  } else {
    SUCCESS
  }

  if (state == FAILED) {
    return FAILED
  }
  return SUCCESS
}

@Keep
fun text2SpeechSdkResume(): Int {
  val controller = SpeechController.getInstance()
  // 继续任务
  controller.statusMap[controller.sessionId] = 2
  val mediaPlayer = controller.player?.mediaPlayer
  // With no player kept yet, status 2 makes a pending synthesis result start playing once it is
  // ready.
  val state = if (mediaPlayer != null) {
    if (mediaPlayer.isPlaying) {
      SUCCESS
    } else {
      try {
        mediaPlayer.start()
        SUCCESS
      } catch (e: Exception) {
        e.printStackTrace()
        FAILED
      }
    }
  } else {
    SUCCESS
  }

  if (state == FAILED) {
    return FAILED
  }
  return SUCCESS
}

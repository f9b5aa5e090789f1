/*
 * Wraps one MediaPlayer per playback. play builds, configures and synchronously prepares a player
 * for a file, starts it unless asked to stay paused, and keeps it only on success. stop halts and
 * releases the kept player and clears the reference. Both return the SUCCESS or FAILED codes.
 */
package audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import com.fenrivio.text2speech.FAILED
import com.fenrivio.text2speech.SUCCESS
import com.fenrivio.text2speech.info.SpeechAttributes

class AudioPlayer {

  var mediaPlayer: MediaPlayer? = null

  fun play(filePath: String, paused: Boolean, attributes: SpeechAttributes?): Int {
    // 设置多媒体播放器
    val localMediaPlayer = MediaPlayer()

    try {
      localMediaPlayer.setAudioAttributes(
        AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build()
      )
      // 准备播放的文件
      localMediaPlayer.setDataSource(filePath)
      // 设置循环和音量
      attributes?.let {
        localMediaPlayer.isLooping = it.isLooping
        localMediaPlayer.setVolume(it.leftVolume, it.rightVolume)
      }
      localMediaPlayer.prepare()
      if (!paused) {
        localMediaPlayer.start()
      }

    } catch (e: Exception) {
      e.printStackTrace()
      // On any setup failure the new player is released and mediaPlayer keeps whatever it held
      // before.
      localMediaPlayer.release()
      return FAILED
    }


    mediaPlayer = localMediaPlayer
    return SUCCESS
  }

  fun stop(): Int {
    val localMediaPlayer = mediaPlayer
    if (localMediaPlayer != null) {
      try {
        // 停止
        localMediaPlayer.stop()
      } catch (e: Exception) {
        e.printStackTrace()
      }
      try {
        localMediaPlayer.release()
      } catch (e: Exception) {
        e.printStackTrace()
        return FAILED
      }
    }
    // Reached only if release did not throw; a failed stop alone still counts as success.
    mediaPlayer = null
    return SUCCESS
  }

}

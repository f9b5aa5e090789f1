/*
 * Sends one text-to-speech request per instance as a JSON POST with OkHttp and streams a
 * successful response body into a file. synthesize blocks on the call and keeps it in a field so
 * cancel can abort it while it runs. The result carries the HTTP code, the saved path on success,
 * or the exception message. A new client with 24-second limits is built for every request.
 */
package net

import app.speech.SpeechSynthesizer
import com.fenrivio.text2speech.FAILED
import com.fenrivio.text2speech.SUCCESS
import com.fenrivio.text2speech.info.SpeechAttributes
import com.fenrivio.text2speech.info.TtsResultInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

class CloudSynthesizer : SpeechSynthesizer {

  var call: Call? = null
  companion object {
    /**
     * A getter, so the system property is read each time the endpoint is used.
     */
    private val endpoint: String get() = System.getProperty("text2speech.host", "https://api.speech-service.example") + "/v1/text2speech"
    private val jsonType: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Copies the stream into the file in chunks of up to 1024 bytes, creating missing parent
     * directories first; both streams are closed on every path, and false means opening or copying
     * threw.
     */
    fun InputStream.writeStream(toFile: File, overwrite: Boolean): Boolean {
      if (!toFile.exists()) {
        toFile.parentFile?.mkdirs()
      }
      if (toFile.exists() && overwrite) {
        toFile.delete()
      }
      var outputStream: FileOutputStream? = null
      try {
        // 创建FileOutputStream对象写入字节流
        outputStream = FileOutputStream(toFile)
        // 读取和写入字节流
        val buffer = ByteArray(1024)
        var bytesRead: Int
        while (this.read(buffer).also { bytesRead = it } > 0) {
          outputStream.write(buffer, 0, bytesRead)
        }
        return true
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        try {
          // 关闭流
          this.close()
          outputStream?.close()
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
      return false
    }
  }

  override fun synthesize(
    appKey: String,
    text: String,
    languageCode: String,
    gender: String?,
    audioEncoding: String?,
    saveDir: File,
    attributes: SpeechAttributes?,
  ): TtsResultInfo {
    val result = TtsResultInfo()

    try {
      // 创建 OkHttpClient 对象
      val httpClient = OkHttpClient.Builder()
        .connectTimeout(24000, TimeUnit.MILLISECONDS)
        .readTimeout(24000, TimeUnit.MILLISECONDS)
        .callTimeout(24000, TimeUnit.MILLISECONDS)
        .writeTimeout(24000, TimeUnit.MILLISECONDS)
        .build()
      // 创建请求体
      val requestBody = buildRequestBody(appKey, text, languageCode, gender, audioEncoding).toRequestBody(jsonType)
      // 创建请求对象
      val request = Request.Builder()
        .url(endpoint)
        .post(requestBody)
        .build()
      // 发送请求并获取响应
      call = httpClient.newCall(request)
      val response = call?.execute()
      // When execute throws, this line is skipped, the code stays as TtsResultInfo left it, and
      // only errorMessage is set.
      result.code = response?.code ?: 0
      response?.use {
        if (it.isSuccessful) {
          // 请求成功
          result.outFile = saveResponse(it.body, saveDir) ?: throw IOException("Could not save the audio to $saveDir")
        }
      }

    } catch (e: Exception) {
      // 请求出现错误
      e.printStackTrace()
      result.errorMessage = e.message
    }
    return result
  }

  fun cancel(): Int {
    val tempCall = call
    // A call never made or already cancelled counts as cancelled.
    if (tempCall == null || tempCall.isCanceled()) return SUCCESS
    try {
      tempCall.cancel()
    } catch (e: Exception) {
      e.printStackTrace()
      return FAILED
    }
    return SUCCESS
  }

  private fun saveResponse(body: ResponseBody?, file: File): String? {
    body?.byteStream()?.let {
      // 写入字节流到文件
      val outputFile = if (file.isDirectory) {
        // A directory gets a file named audio_ plus the current epoch milliseconds, with no
        // extension; any other path is used as the file itself.
        File(file, "audio_${System.currentTimeMillis()}").absolutePath
      } else {
        file.absolutePath
      }
      val writeResult = it.writeStream(File(outputFile), true)
      return if (writeResult) outputFile else null
    }
    return null
  }

  private fun buildRequestBody(
    appKey: String,
    text: String,
    languageCode: String,
    gender: String?,
    audioEncoding: String?
  ): String {
    // Blank or null gender and encoding are sent as empty strings rather than left out of the
    // JSON.
    val genderValue = if (gender.isNullOrBlank()) {
      ""
    } else {
      gender
    }
    val audioEncodingValue = if (audioEncoding.isNullOrBlank()) {
      ""
    } else {
      audioEncoding
    }
    // 值经过 JSON 转义后再拼接
    return """
      {
      	"app_key": ${JSONObject.quote(appKey)},
      	"text": ${JSONObject.quote(text)},
      	"language_code": ${JSONObject.quote(languageCode)},
      	"gender": ${JSONObject.quote(genderValue)},
      	"audio_encoding": ${JSONObject.quote(audioEncodingValue)}
      }
      """.trimIndent()
  }
}

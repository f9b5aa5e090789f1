package com.fenrivio.text2speech

import java.io.File

/** Starts stubs/tts_server.py once, on a free port, and gives its host for the text2speech.host setting. */
object StandIn {
  val host: String by lazy {
    val server = ProcessBuilder("python3", File("stubs/tts_server.py").absolutePath, "0")
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .start()
    Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
    "http://127.0.0.1:" + server.inputStream.bufferedReader().readLine()
  }
}

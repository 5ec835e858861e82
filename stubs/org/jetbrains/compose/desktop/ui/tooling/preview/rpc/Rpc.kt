// Stand-in for the preview library's RPC command and for the preview host (a renderer).
package org.jetbrains.compose.desktop.ui.tooling.preview.rpc

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class Command(val type: Type, val args: List<String> = emptyList()) {
  enum class Type { FRAME_REQUEST, FRAME, ERROR }

  fun asString() = (listOf(type.name) + args).joinToString(" ")

  companion object {
    fun fromString(text: String) = text.split(" ").let { parts -> Type.entries.find { it.name == parts[0] }?.let { Command(it, parts.drop(1)) } }
  }
}

class PreviewHost(printOut: (String) -> Unit) : Closeable {
  private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
  val port = server.localPort

  init {
    printOut("Preview host listening on port $port")
    thread(isDaemon = true) { runCatching { server.accept().use { serve(DataInputStream(it.getInputStream()), DataOutputStream(it.getOutputStream())) } } }
  }

  private fun serve(input: DataInputStream, output: DataOutputStream) {
    fun send(type: String, data: ByteArray) = listOf(type.encodeToByteArray(), data).forEach { output.writeInt(it.size); output.write(it) }
    while (true) {
      val args = Command.fromString(ByteArray(input.readInt()).also(input::readFully).decodeToString())?.args ?: continue
      val png = ByteArrayOutputStream()
      // This stub draws only a blank transparent image of the size in args[1] and args[2], whereas
      // a real preview host renders the requested composable. A zero size fails here, and the
      // exception message goes back as ERROR.
      runCatching { ImageIO.write(BufferedImage(args[1].toInt(), args[2].toInt(), BufferedImage.TYPE_INT_ARGB), "png", png) }
        .fold({ send("FRAME", png.toByteArray()) }, { send("ERROR", "${it.message}".encodeToByteArray()) })
    }
  }

  override fun close() = server.close()
}

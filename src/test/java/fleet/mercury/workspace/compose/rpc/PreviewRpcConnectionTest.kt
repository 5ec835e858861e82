/*
 * Connects two PreviewRpcConnection ends over loopback and checks the error messages
 * receiveCommand throws for four cases: a wrong command type, text that is not a command, an
 * oversized data frame and a closed stream.
 */
package fleet.mercury.workspace.compose.rpc

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.desktop.ui.tooling.preview.rpc.Command
import org.jetbrains.compose.desktop.ui.tooling.preview.rpc.Command.Type

class PreviewRpcConnectionTest {
  @Test
  fun `refuses what is not the expected command`() = runBlocking {
    // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single client
    // socket.
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val socket = Socket(server.inetAddress, server.localPort)
    val host = PreviewRpcConnection(server.accept())
    val workspace = PreviewRpcConnection(socket)
    suspend fun failure() = runCatching { workspace.receiveCommand<FrameCommand>() }.exceptionOrNull()?.message
    host.sendCommand(Command(Type.ERROR))
    host.sendData("hi".encodeToByteArray())
    host.sendData(ByteArray(8193))
    val expected = "Expected command of type FrameCommand, got"
    // Each failure call consumes one message in the order sent: the ERROR command, then hi, then
    // 8193 bytes, which is one more than the 8192 limit.
    assertEquals(listOf("$expected ERROR instead", "Incorrect command format, got hi", "Data size 8193 is over 8192"), List(3) { failure() })
    // Shutting down input makes the next read see end of stream, which gives the fourth failure
    // message.
    socket.shutdownInput()
    assertEquals("$expected end of stream instead", failure())
  }
}

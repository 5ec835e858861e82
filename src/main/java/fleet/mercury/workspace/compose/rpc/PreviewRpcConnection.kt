/*
 * Exchanges length-prefixed messages with a preview process over a socket: each message is a
 * 4-byte size followed by that many bytes. Commands travel as UTF-8 text capped at 8192 bytes, and
 * data blocks are capped at 104857600 bytes. Receiving reads one command, parses it with
 * Command.fromString, and matches its type name against the descriptor for each expected class. A
 * matching FRAME or ERROR descriptor then reads the next data block as its payload, so a command
 * and its payload must be read in that order from the same stream. Unexpected, malformed or
 * missing input fails through error().
 */
package fleet.mercury.workspace.compose.rpc

import fleet.util.decodeToStringUtf8
import fleet.util.logging.KLoggers
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.Socket
import kotlin.reflect.KClass
import org.jetbrains.compose.desktop.ui.tooling.preview.rpc.Command

private val logger = KLoggers.logger(PreviewRpcConnection::class)

class PreviewRpcConnection(socket: Socket) {

  private val input = DataInputStream(socket.getInputStream())

  private val output = DataOutputStream(socket.getOutputStream())

  // The size check in writeData runs before anything is written, so an oversized command throws
  // without sending a partial message.
  internal fun sendCommand(command: Command) {
    val commandStr = command.asString()

    val data = commandStr.encodeToByteArray()
    writeData(output, data, 8192)
    if (logger.isInfoEnabled) {
      logger.info("SENT COMMAND '${commandStr}'")
    }
  }

  internal fun sendData(data: ByteArray) {
    writeData(output, data, 104857600)
    if (logger.isInfoEnabled) {
      logger.info("SENT DATA [${data.size}]")
    }
  }

  //
  // RECEIVING
  //

  suspend inline fun <reified T : RpcCommand> receiveCommand(): T = receiveCommand(T::class)

  // Reads exactly one command; if its type name is not the one for kclass, the call fails and
  // names the expected class.
  suspend fun <T : RpcCommand> receiveCommand(kclass: KClass<out T>): T {
    val kcs = arrayOf(kclass)
    val command = readCommandOfTypes(kcs)

    return tryDeserializeAs(command, kclass) ?: expectedOneOf(
      command = command, kclasses = kcs
    )
  }

  // Left is tried first. If onLeft returns null, the same command is still tried as the right
  // class. If both yield null, the call fails through expectedOneOf.
  suspend fun <L : RpcCommand, R : RpcCommand, O> receiveEitherCommand(
    leftClass: KClass<L>, onLeft: (L) -> O?, rightClass: KClass<R>, onRight: (R) -> O?
  ): O {
    val kcs = arrayOf(leftClass, rightClass)
    val command = readCommandOfTypes(kcs)

    val triedAsLeftCommand = tryDeserializeAs(command, leftClass)?.let { onLeft(it) }
    if (triedAsLeftCommand != null) {
      return triedAsLeftCommand
    }

    val triedAsRightCommand = tryDeserializeAs(command, rightClass)?.let { onRight(it) }
    if (triedAsRightCommand != null) {
      return triedAsRightCommand
    } else {
      return expectedOneOf(command, kcs)
    }
  }

  // A match needs the descriptor's name to equal the command's type name; findDeserializerFor
  // itself throws for any class other than FrameCommand or ErrorCommand.
  private suspend fun <T : RpcCommand> tryDeserializeAs(command: Command, clas: KClass<out T>): T? {
    val descriptor = findDeserializerFor(clas)
    return descriptor.takeIf { it.commandString == command.type.name }?.deserializer?.let { deserialize ->
      deserialize(this, command.args) as T?
    }
  }

  // End of stream before a command becomes an error that lists the expected class names joined by
  // " or ".
  private suspend fun readCommandOfTypes(kclasses: Array<out KClass<out RpcCommand>>): Command {
    val data = readData(input, 8192) ?: error(
      "Expected command of type ${kclasses.joinToString(" or ", transform = { it.kclassDescription() })}, got end of stream instead"
    )
    val commandText = data.decodeToStringUtf8()
    return Command.fromString(commandText) ?: error("Incorrect command format, got $commandText")
  }

  internal suspend fun readData(): ByteArray? {
    return readData(input, 104857600)
  }
}

interface RpcCommand

class FrameCommand(val png: ByteArray) : RpcCommand
class ErrorCommand(val message: String) : RpcCommand

class RpcCommandDescriptor(val commandString: String, val deserializer: (suspend (PreviewRpcConnection, List<String>) -> RpcCommand?)?)

/**
 * Both deserializers ignore the command's arguments and read their payload from the next data
 * block, returning null if the stream ends first.
 */
fun findDeserializerFor(kclass: KClass<out RpcCommand>) = when (kclass) {
  FrameCommand::class -> RpcCommandDescriptor("FRAME") { connection, _ -> connection.readData()?.let(::FrameCommand) }
  ErrorCommand::class -> RpcCommandDescriptor("ERROR") { connection, _ -> connection.readData()?.let { ErrorCommand(it.decodeToString()) } }
  else -> error("No deserializer for ${kclass.kclassDescription()}")
}

fun KClass<*>.kclassDescription() = "$simpleName"

fun expectedOneOf(command: Command, kclasses: Array<out KClass<out RpcCommand>>): Nothing =
  error("Expected command of type ${kclasses.joinToString(" or ") { it.kclassDescription() }}, got ${command.asString()} instead")

internal fun writeData(output: DataOutputStream, data: ByteArray, maxDataSize: Int) {
  require(data.size <= maxDataSize) { "Data size ${data.size} is over $maxDataSize" }
  // DataOutputStream writes the size as a 4-byte big-endian int, so a 3-byte payload goes out as
  // 00 00 00 03 followed by the 3 bytes.
  output.run { writeInt(data.size); write(data) }
}

internal fun readData(input: DataInputStream, maxDataSize: Int): ByteArray? {
  // Only an end of stream while reading the size becomes null; an end of stream inside readFully
  // still throws EOFException.
  val size = try { input.readInt() } catch (e: EOFException) { return null }
  // Negative sizes are rejected as well as sizes above the cap.
  require(size in 0..maxDataSize) { "Data size $size is over $maxDataSize" }
  return ByteArray(size).also(input::readFully)
}

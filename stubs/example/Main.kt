// Example host: does the host's part for each job and starts it.
package example

import com.jetbrains.rhizomedb.set
import fleet.api.FileAddress
import fleet.common.run.api.RunNodeEntity
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.setSmartModeState
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.mercury.common.MercuryRunTaskOutputVisibility
import fleet.mercury.common.compose.ComposePreviewRenderingEntity
import fleet.mercury.protocol.compose.ImageDimensions
import fleet.mercury.protocol.compose.PreviewProgress
import fleet.mercury.protocol.compose.PreviewProgressState
import fleet.mercury.protocol.compose.PreviewTargetInfo
import fleet.mercury.workspace.MercuryHiddenRunNodeRefEntity
import fleet.mercury.workspace.MercuryRunTaskOutputVisibilityOutputProcessor
import fleet.mercury.workspace.compose.ComposePreviewRenderingLoop
import fleet.mercury.workspace.kdoctor.FleetMacosSystem
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.OutputChunk
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = try {
  val rest = args.drop(1)
  when (args.firstOrNull()) {
    "output" -> println("output is " + if (runBlocking { output(rest) }) "visible" else "hidden")
    "preview" -> runBlocking { preview(rest[0], rest.drop(1)) { println(describe(it)) } }
    "doctor" -> println(doctor(rest))
    else -> println("usage: see README.md")
  }
} catch (e: Exception) {
  println("error: $e")
}

fun describe(state: PreviewProgressState): Any =
  ((state as? PreviewProgressState.Progress)?.progress as? PreviewProgress.Rendered)?.run { ImageIO.read(png.inputStream()) }?.run { "PNG ${width}x$height" } ?: state

suspend fun output(chunks: List<String>) = coroutineScope {
  with(MercuryRunTaskOutputVisibilityOutputProcessor) { new(contributorScopeAttr to PluginScope(coroutineContext)) }
  val root = RunNodeEntity.new()
  var output = RunOutput(root, chunks.map { OutputChunk(it.startsWith("stderr:"), it.substringAfter(':').encodeToByteArray()) }.asFlow())
  RunTaskOutputProcessor.all().forEach { output = it.processOutput(RunTask(MercuryRunTaskOutputVisibility.TYPES.first()), output).output }
  output.chunks.collect {}
  MercuryHiddenRunNodeRefEntity.all().first { it.runNode == root }.outputVisible
}

suspend fun preview(fqName: String, sizes: List<String>, onState: (PreviewProgressState) -> Unit) = coroutineScope {
  val entity = ComposePreviewRenderingEntity.new()
  val states = produce { ComposePreviewRenderingLoop(this, entity)(this, 0L) }
  onState(states.receive())
  setSmartModeState(SmartModeState.RUNNING)
  onState(states.receive())
  entity[ComposePreviewRenderingEntity.targetInfoAttr] = PreviewTargetInfo(fqName)
  for ((width, height) in sizes.map { it.split('x').map(String::toInt) }) {
    entity[ComposePreviewRenderingEntity.imageDimensionsAttr] = ImageDimensions(width, height)
    onState(states.receive())
  }
  states.cancel()
}

fun doctor(args: List<String>): String {
  val env = args.takeWhile { '=' in it }
  val (command, rest) = args.drop(env.size).let { it[0] to it.drop(1) }
  val system = FleetMacosSystem(PluginScope(Dispatchers.IO), FileAddress(System.getProperty("user.dir")), Host(),
    env.associate { it.substringBefore('=') to it.substringAfter('=') })
  if (command == "download") return system.download(rest[0], rest[1]).let { "downloaded to ${rest[1]}" }
  return system.execute(command, *rest.toTypedArray()).run { "code $code\n$fullOutput" }
}

/*
 * Streams Compose preview rendering progress into a producer channel. Rendering waits until smart
 * mode is running. Then, for each target info on the rendering entity, it renders that target's
 * preview at every image size the entity reports and forwards each result. Rendering runs over an
 * RPC connection to a preview host on the loopback address. An InstanceCache keeps these
 * connections per target and closes every host and socket when the owning job completes, and build
 * output lines go to the logger.
 */
package fleet.mercury.workspace.compose

import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.kernel.rete.queryNotNull
import fleet.mercury.common.compose.ComposePreviewRenderingEntity
import fleet.mercury.protocol.compose.ImageDimensions
import fleet.mercury.protocol.compose.PreviewProgress
import fleet.mercury.protocol.compose.PreviewProgressState
import fleet.mercury.protocol.compose.PreviewTargetInfo
import fleet.mercury.protocol.compose.withoutBuildStatus
import fleet.mercury.workspace.compose.rpc.ErrorCommand
import fleet.mercury.workspace.compose.rpc.FrameCommand
import fleet.mercury.workspace.compose.rpc.PreviewRpcConnection
import fleet.rpc.client.durable
import fleet.util.logging.KLoggers
import java.io.Closeable
import java.net.InetAddress
import java.net.Socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.job
import org.jetbrains.compose.desktop.ui.tooling.preview.rpc.Command
import org.jetbrains.compose.desktop.ui.tooling.preview.rpc.PreviewHost

/**
 * The returned lambda ignores its scope and Long arguments; all its input comes from the
 * smart-mode query and the entity's queries.
 */
@Suppress("FunctionName")
internal fun ComposePreviewRenderingLoop(
  producer: ProducerScope<PreviewProgressState>,
  renderingEntity: ComposePreviewRenderingEntity,
): suspend (CoroutineScope, Long) -> Unit = { _: CoroutineScope, _: Long ->
  query { smartModeState() }.collect { smartMode ->
    if (smartMode != SmartModeState.RUNNING) {
      producer.send(PreviewProgressState.SmartModeNotRunning)
      // Any state other than RUNNING reports SmartModeNotRunning and skips rendering for that
      // value only, since this returns from the collect block rather than ending the collection.
      return@collect
    }

    composePreviewBuildOutputWriter().use { buildOutputWriter: ComposePreviewBuildOutputWriter ->
      val instancesCache = withInstanceCache()
      // Sent before the target query starts, so consumers see a waiting state until a non-null
      // target info arrives.
      producer.send(PreviewProgress.WaitingForTargetInfo.withoutBuildStatus())

      // Re-render whenever the target info changes
      queryNotNull { renderingEntity.targetInfo }.collect { targetInfo ->
        durable {
          val renderer = getPreviewRendererBasedOn(targetInfo)

          renderer.renderPreviews(
            targetInfo, imageSize = queryNotNull { renderingEntity.imageDimensions }.asValuesFlow(), buildOutputWriter, instancesCache
          ).collect { progress ->
            producer.send(progress)
          }
        }
      }
    }
  }
}

/**
 * Each build output line is logged at info level; close does nothing, so wrapping it in use only
 * scopes its lifetime.
 */
internal class ComposePreviewBuildOutputWriter : (String) -> Unit, Closeable {
  override fun invoke(line: String) = KLoggers.logger(this::class).info(line)
  override fun close() {}
}

internal fun composePreviewBuildOutputWriter() = ComposePreviewBuildOutputWriter()

internal class InstanceCache {
  // Keyed by target info, so equal targets share one preview host and socket.
  private val connections = HashMap<PreviewTargetInfo, PreviewRpcConnection>()
  private val closeables = ArrayList<Closeable>()

  @Synchronized
  fun connectionFor(target: PreviewTargetInfo, output: ComposePreviewBuildOutputWriter) = connections.getOrPut(target) {
    val host = PreviewHost(output)
    // Host and socket are recorded together so close shuts both; two distinct targets leave four
    // closeables.
    PreviewRpcConnection(Socket(InetAddress.getLoopbackAddress(), host.port).also { closeables += listOf(host, it) })
  }

  @Synchronized
  fun close() = closeables.forEach(Closeable::close)
}

/**
 * Closes the cache when the calling scope's job completes, whether it finishes normally, fails or
 * is cancelled.
 */
internal fun CoroutineScope.withInstanceCache() = InstanceCache().also { coroutineContext.job.invokeOnCompletion { _ -> it.close() } }

internal class ComposePreviewRenderer {
  /**
   * flowOn(Dispatchers.IO) moves connection setup and the socket exchange onto the IO dispatcher.
   */
  fun renderPreviews(target: PreviewTargetInfo, imageSize: Flow<ImageDimensions>, output: ComposePreviewBuildOutputWriter, cache: InstanceCache) = flow {
    val connection = cache.connectionFor(target, output)
    imageSize.collect {
      // For an 800 by 600 size the arguments are previewFqName, "800" and "600".
      connection.sendCommand(Command(Command.Type.FRAME_REQUEST, listOf(target.previewFqName, "${it.width}", "${it.height}")))
      // Waits for the reply: a frame becomes Rendered with its PNG, and an error becomes Failed
      // with its message.
      emit(connection.receiveEitherCommand(
        FrameCommand::class, { PreviewProgress.Rendered(it.png) }, ErrorCommand::class, { PreviewProgress.Failed(it.message) }).withoutBuildStatus())
    }
  }.flowOn(Dispatchers.IO)
}

/**
 * A new renderer is made for each target info; renderers hold no state, so connections are reused
 * only through the shared cache.
 */
internal fun getPreviewRendererBasedOn(targetInfo: PreviewTargetInfo) = ComposePreviewRenderer()

package fleet.mercury.workspace.compose

import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.kernel.rete.queryNotNull
import fleet.mercury.common.compose.ComposePreviewRenderingEntity
import fleet.mercury.protocol.compose.PreviewProgress
import fleet.mercury.protocol.compose.PreviewProgressState
import fleet.mercury.protocol.compose.withoutBuildStatus
import fleet.rpc.client.durable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope

@Suppress("FunctionName")
internal fun ComposePreviewRenderingLoop(
  producer: ProducerScope<PreviewProgressState>,
  renderingEntity: ComposePreviewRenderingEntity,
): suspend (CoroutineScope, Long) -> Unit = { _: CoroutineScope, _: Long ->
  query { smartModeState() }.collect { smartMode ->
    if (smartMode != SmartModeState.RUNNING) {
      // Without smart mode nothing is rendered for this value; consumers are told why.
      producer.send(PreviewProgressState.SmartModeNotRunning)
      return@collect
    }

    // The writer and instance cache are shared by every render for this smart-mode value, and the
    // writer is closed when this block ends.
    composePreviewBuildOutputWriter().use { buildOutputWriter: ComposePreviewBuildOutputWriter ->
      val instancesCache = withInstanceCache()
      producer.send(PreviewProgress.WaitingForTargetInfo.withoutBuildStatus())

      // Re-render whenever the target info changes
      queryNotNull { renderingEntity.targetInfo }.collect { targetInfo ->
        durable {
          // The renderer is chosen per target info, so a target change can switch renderers.
          val renderer = getPreviewRendererBasedOn(targetInfo)

          // Image size is passed as a flow rather than a snapshot, so dimension changes reach the
          // renderer without a new target info.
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

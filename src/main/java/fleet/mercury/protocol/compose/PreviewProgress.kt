/*
 * Defines what a Compose preview reports. Either smart mode is not running, or there is a progress
 * step (waiting for a target, rendered PNG bytes or a failure message) paired with an optional
 * build status.
 */
package fleet.mercury.protocol.compose

data class PreviewTargetInfo(val previewFqName: String)
data class ImageDimensions(val width: Int, val height: Int)

sealed interface PreviewProgress {
  data object WaitingForTargetInfo : PreviewProgress
  /**
   * This is a plain class rather than a data class, so two Rendered values are equal only if they
   * are the same object.
   */
  class Rendered(val png: ByteArray) : PreviewProgress
  data class Failed(val message: String) : PreviewProgress
}

sealed interface PreviewProgressState {
  data object SmartModeNotRunning : PreviewProgressState
  data class Progress(val progress: PreviewProgress, val buildStatus: String?) : PreviewProgressState
}

fun PreviewProgress.withoutBuildStatus() = PreviewProgressState.Progress(this, null)

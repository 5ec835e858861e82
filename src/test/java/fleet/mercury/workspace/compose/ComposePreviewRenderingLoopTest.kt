/*
 * Drives the preview rendering loop through example.preview and compares every reported state,
 * with rendered PNGs reduced to their pixel size.
 */
package fleet.mercury.workspace.compose

import example.describe
import example.preview
import fleet.mercury.protocol.compose.PreviewProgress
import fleet.mercury.protocol.compose.PreviewProgressState
import fleet.mercury.protocol.compose.withoutBuildStatus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class ComposePreviewRenderingLoopTest {
  /**
   * Before smart mode runs, only SmartModeNotRunning appears. Then WaitingForTargetInfo appears,
   * followed by one state per size: the 0x0 failure is reported, and the loop still renders 7x9
   * afterwards.
   */
  @Test
  fun `renders each size once smart mode runs, reporting failures`() = assertEquals(listOf(PreviewProgressState.SmartModeNotRunning,
    PreviewProgress.WaitingForTargetInfo.withoutBuildStatus(), "PNG 30x20", PreviewProgress.Failed("Width (0) and height (0) cannot be <= 0").withoutBuildStatus(), "PNG 7x9"),
    ArrayList<Any>().also { runBlocking { preview("app.Greeting", listOf("30x20", "0x0", "7x9")) { s -> it += describe(s) } } })
}

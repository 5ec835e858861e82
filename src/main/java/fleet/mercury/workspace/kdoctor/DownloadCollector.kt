/*
 * Consumes download events for a single URL: a finished download is moved to the target path on
 * the host, a failure becomes a ConnectException, and progress is logged at debug level.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.DownloadResult
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.unwrap
import fleet.common.topology.Host
import java.net.ConnectException
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadCollector(
  private val host: Host,
  private val targetPath: String,
  private val delegate: MacosSystemDelegate,
  private val url: String,
) : FlowCollector<DownloadResult> {
  /**
   * Runs once per emitted result, so throwing on Failed ends collection of the flow.
   */
  override suspend fun emit(result: DownloadResult) {
    when (result) {
      is DownloadResult.Done ->
        unwrap(host.fs.moveFile(result.path, ProtocolPath.of(targetPath, host.os), OpenMode.New))
      is DownloadResult.Failed -> throw ConnectException(result.failure.toString())
      is DownloadResult.Downloading -> delegate.logger.d { "Downloading from $url: ${result.progress}" }
    }
  }
}

/*
 * Carries out the doctor library's command runs and downloads through the host's process and file
 * APIs. Because the SystemDelegate methods are not suspending, each request blocks the calling
 * thread. execute runs the command under a timeout, logs a nonzero exit code as a warning but
 * still returns it, and turns every failure other than plain cancellation into ProcessResult.error
 * after logging it. The adapter forwards the library's three log levels to a KLogger.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.FileAddress
import fleet.common.topology.Host
import fleet.util.logging.KLogger
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.jetbrains.kotlin.doctor.api.system.KdoctorLogger
import org.jetbrains.kotlin.doctor.api.system.ProcessResult
import org.jetbrains.kotlin.doctor.api.system.SystemDelegate

internal class MacosSystemDelegate(
  val logger: KdoctorLogger,
  private val scope: CoroutineScope,
  private val host: Host,
  private val envOverride: Map<String, String>,
  private val root: FileAddress,
  private val timeoutMillis: Long = 60_000,
) : SystemDelegate {
  override fun execute(command: String, vararg args: String) = runBlocking {
    val cmd = lazy(CommandLine(command, args))
    logger.d(ExecutingLog(cmd))
    try {
      // Running under the scope's context makes the command a child of that scope's job, so
      // cancelling the scope stops it. The test sets a 500 ms timeout so that sleep 5 fails.
      withContext(scope.coroutineContext) { withTimeout(timeoutMillis) { RunProcess(host, command, args, root, envOverride).run() } }
        .also { if (it.code != 0) logger.w(ErrorCodeLog(it, cmd)) }
    } catch (e: Throwable) {
      // TimeoutCancellationException is a subclass of CancellationException, so its branch must
      // come first. Otherwise a timeout would be rethrown instead of logged and returned as code
      // -1.
      when (e) {
        is TimeoutCancellationException -> logger.w(TimeoutLog(e, cmd))
        is CancellationException -> throw e.also { logger.d(CancellationLog(e, cmd)) }
        is IOException -> logger.e(IoErrorLog(e, cmd))
        else -> logger.e(UnexpectedErrorLog(e, cmd))
      }
      ProcessResult.error
    }
  }

  /**
   * Exceptions raised while collecting the download flow are not caught here and reach the caller.
   * The test expects FileAlreadyExistsException on a second download to the same target.
   */
  override fun download(url: String, targetPath: String) = runBlocking { host.fs.download(url).collect(DownloadCollector(host, targetPath, this@MacosSystemDelegate, url)) }
}

internal class KLoggerKdoctorLoggerAdapter(private val logger: KLogger) : KdoctorLogger {
  override fun d(message: () -> String) = logger.debug(message)
  override fun w(message: () -> String) = logger.warn(message)
  override fun e(message: () -> String) = logger.error(message)
}

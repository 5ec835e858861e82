/*
 * Formats the log line for a command that timed out, computing the command text only when read.
 */
package fleet.mercury.workspace.kdoctor

import kotlinx.coroutines.TimeoutCancellationException

internal class TimeoutLog(private val e: TimeoutCancellationException, private val cmd: Lazy<String>) : () -> String {
  override fun invoke(): String = "Timeout while running ${cmd.value} due to ${e.localizedMessage}"
}

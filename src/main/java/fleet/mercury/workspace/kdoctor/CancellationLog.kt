/*
 * Builds the log message for a command cancelled during execution; the command text is computed
 * only when the message is read.
 */
package fleet.mercury.workspace.kdoctor

import java.util.concurrent.CancellationException

internal class CancellationLog(private val e: CancellationException, private val cmd: Lazy<String>) : () -> String {
  override fun invoke(): String = "Cancellation during the execution of ${cmd.value} due to ${e.localizedMessage}"
}

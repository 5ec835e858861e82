/*
 * Formats the log line for an IOException raised while running a command, with lazy command text.
 */
package fleet.mercury.workspace.kdoctor

import java.io.IOException

internal class IoErrorLog(private val e: IOException, private val cmd: Lazy<String>) : () -> String {
  override fun invoke(): String = "IOException during the execution of ${cmd.value} due to ${e.localizedMessage}"
}

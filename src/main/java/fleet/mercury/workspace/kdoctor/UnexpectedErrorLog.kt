/*
 * Formats the log line for any other Throwable raised while running a command.
 */
package fleet.mercury.workspace.kdoctor

internal class UnexpectedErrorLog(private val e: Throwable, private val cmd: Lazy<String>) : () -> String {
  override fun invoke(): String = "Unexpected Throwable during the execution of ${cmd.value} due to ${e.localizedMessage}"
}

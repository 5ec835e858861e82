/*
 * Formats the "Executing" log line, computing the command text only when read.
 */
package fleet.mercury.workspace.kdoctor

internal class ExecutingLog(private val cmd: Lazy<String>) : () -> String {
  override fun invoke(): String = "Executing ${cmd.value}"
}

/*
 * Formats the log line for a process that returned an error code, including its full output; the
 * command text is computed lazily.
 */
package fleet.mercury.workspace.kdoctor

import org.jetbrains.kotlin.doctor.api.system.ProcessResult

internal class ErrorCodeLog(private val result: ProcessResult, private val cmd: Lazy<String>) : () -> String {
  override fun invoke(): String =
    "Error code '${cmd.value}' = ${result.code} with fullOutput = ${result.fullOutput}"
}

/*
 * Runs a command on the host from the root directory, with the environment overrides merged in,
 * and turns its output into a ProcessResult.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.FileAddress
import fleet.api.exec.processOutput
import fleet.api.exitCode
import fleet.common.topology.Host
import org.jetbrains.kotlin.doctor.api.system.ProcessResult

internal class RunProcess(
  private val host: Host,
  private val command: String,
  private val args: Array<out String>,
  private val root: FileAddress,
  private val envOverride: Map<String, String>,
) {
  suspend fun run(): ProcessResult {
    val output = host.exec.processOutput(command, *args) {
      workingDirectory = root.path
      environment.mergedWith(envOverride)
    }
    // If the exit status carries no exit code, the stdout and stderr are dropped and
    // ProcessResult.error is returned.
    return output.exitStatus.exitCode?.let { code ->
      ProcessResult(code, output.stdoutString(), output.stderrString())
    } ?: ProcessResult.error
  }
}

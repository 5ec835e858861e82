// Stand-in for the host's process API.
package fleet.api.exec

import fleet.api.ExitStatus
import java.io.File
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

class ExecApi
class Environment : HashMap<String, String>() {
  fun mergedWith(map: Map<String, String>) = putAll(map)
}

class ProcessSpec(var workingDirectory: String? = null, val environment: Environment = Environment())
class ProcessOutput(val exitStatus: ExitStatus, private val stdout: String, private val stderr: String) {
  fun stdoutString() = stdout
  fun stderrString() = stderr
}

suspend fun ExecApi.processOutput(command: String, vararg args: String, configure: ProcessSpec.() -> Unit) = coroutineScope {
  val spec = ProcessSpec().apply(configure)
  val process = ProcessBuilder(command, *args).directory(spec.workingDirectory?.let(::File)).apply { environment() += spec.environment }.start()
  val stdout = async(IO) { process.inputStream.reader().readText() }
  val stderr = async(IO) { process.errorStream.reader().readText() }
  val code = try { runInterruptible(IO) { process.waitFor() } } catch (e: Throwable) { throw e.also { process.destroyForcibly() } }
  ProcessOutput(ExitStatus(code), stdout.await(), stderr.await())
}

// Stand-in for the doctor library's system API.
package org.jetbrains.kotlin.doctor.api.system

interface KdoctorLogger {
  fun d(message: () -> String)
  fun w(message: () -> String)
  fun e(message: () -> String)
}

data class ProcessResult(val code: Int, val output: String, val error: String) {
  val fullOutput get() = output + error

  companion object { val error = ProcessResult(-1, "", "") }
}

interface SystemDelegate {
  fun execute(command: String, vararg args: String): ProcessResult
  fun download(url: String, targetPath: String)
}

open class LoggingSystemDelegate(private val logger: KdoctorLogger, private val delegate: SystemDelegate) : SystemDelegate {
  override fun execute(command: String, vararg args: String) = delegate.execute(command, *args).also { logger.d { "$command: $it" } }
  override fun download(url: String, targetPath: String) = delegate.download(url, targetPath).also { logger.d { "$url: $targetPath" } }
}

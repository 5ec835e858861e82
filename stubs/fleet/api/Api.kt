// Stand-in for the host's file API.
package fleet.api

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import kotlinx.coroutines.flow.flow

data class FileAddress(val path: String)
class ProtocolPath(val path: String) {
  companion object { fun of(path: String, os: String) = ProtocolPath(path) }
}

enum class OpenMode { New }
class ExitStatus(val code: Int?)
val ExitStatus.exitCode get() = code

sealed interface DownloadResult {
  class Downloading(val progress: Long) : DownloadResult
  class Done(val path: ProtocolPath) : DownloadResult
  class Failed(val failure: Throwable) : DownloadResult
}

fun <T> unwrap(result: Result<T>) = result.getOrThrow()

class FileSystemApi {
  fun moveFile(from: ProtocolPath, to: ProtocolPath, mode: OpenMode) =
    runCatching { Files.move(Path.of(from.path), Path.of(to.path)) }

  fun download(url: String) = flow {
    val file = Files.createTempFile("download", null)
    runCatching { URI(url).toURL().openStream().use { Files.copy(it, file, REPLACE_EXISTING) } }.fold(
      { emit(DownloadResult.Downloading(it)); emit(DownloadResult.Done(ProtocolPath("$file"))) }, { emit(DownloadResult.Failed(it)) })
  }
}

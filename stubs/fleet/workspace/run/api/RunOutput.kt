// Stand-in for the host's run output API.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.run.api.RunNodeEntity
import fleet.protocol.run.RunTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class OutputChunk(val isStderr: Boolean, val bytes: ByteArray)
class RunOutput(val runNodeEntity: RunNodeEntity, val chunks: Flow<OutputChunk>)
class OutputProcessingResult(val output: RunOutput)

interface RunTaskOutputProcessor : Entity {
  suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult

  companion object : EntityType<RunTaskOutputProcessor>(RunTaskOutputProcessor::class, null)
}

typealias Observer = suspend (OutputChunk) -> Unit

private fun RunOutput.observe(stderr: Boolean, scope: CoroutineScope, observer: Observer) =
  RunOutput(runNodeEntity, chunks.onEach { if (it.isStderr == stderr) scope.launch { observer(it) }.join() })

fun RunOutput.withStdoutObserver(scope: CoroutineScope, observer: Observer) = observe(false, scope, observer)
fun RunOutput.withStderrObserver(scope: CoroutineScope, observer: Observer) = observe(true, scope, observer)

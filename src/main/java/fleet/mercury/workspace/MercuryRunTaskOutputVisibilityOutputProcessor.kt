/*
 * Decides whether a root run node's output is shown for the run task types in
 * MercuryRunTaskOutputVisibility.TYPES: it records a hidden-output entity for the root and marks
 * it visible once the first output arrives. Other task types and child nodes pass through
 * unchanged. For a matching root, the processor creates a MercuryHiddenRunNodeRefEntity with
 * outputVisible false. It then wraps the output with stdout and stderr observers that share one
 * flag. The first chunk on stdout marks the output visible, and the first on stderr does so unless
 * it is an incompatible-run-configuration message.
 */
package fleet.mercury.workspace

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.parent
import fleet.common.run.api.root
import fleet.kernel.plugins.PluginScope
import fleet.mercury.common.MercuryRunTaskOutputVisibility
import fleet.multiplatform.shims.AtomicRef
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.withStderrObserver
import fleet.workspace.run.api.withStdoutObserver

internal data class MercuryRunTaskOutputVisibilityOutputProcessor(override val eid: Int) : RunTaskOutputProcessor {
  companion object : EntityType<MercuryRunTaskOutputVisibilityOutputProcessor>(MercuryRunTaskOutputVisibilityOutputProcessor::class, ::MercuryRunTaskOutputVisibilityOutputProcessor, RunTaskOutputProcessor.Companion) {
    /**
     * Transient attribute holding the plugin scope that both output observers are registered in.
     */
    val contributorScopeAttr : Attributes.Required = requiredTransient("contributorScope")
  }

  val contributorScope: PluginScope by contributorScopeAttr
  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult {
    if (!MercuryRunTaskOutputVisibility.TYPES.contains(runTask.type)) {
      return OutputProcessingResult(previousOutput)
    }

    // Only root nodes are processed; a node with a parent keeps its output as it was.
    if (previousOutput.runNodeEntity.parent != null) {
      return OutputProcessingResult(previousOutput)
    }

    // only the first output chunk, from either stream, decides whether the output becomes visible
    val checkedSomeBlob = AtomicRef(false)
    val root = previousOutput.runNodeEntity.root
    // Created before the observers are attached, so an entity exists for
    // setRunNodeRequestOutputVisible to flip when the first chunk arrives.
    createMercuryHiddenRunNodeRefEntity(root)

    val output = previousOutput.withStdoutObserver(contributorScope) {
      if (!checkedSomeBlob.compareAndSet(false, true)) return@withStdoutObserver
      setRunNodeRequestOutputVisible(previousOutput)
    }.withStderrObserver(contributorScope) {
      if (!checkedSomeBlob.compareAndSet(false, true)) return@withStderrObserver
      val message = it.bytes.decodeToString()
      val hideRunTaskOutput = MercuryRunTaskOutputVisibility.isIncompatibleRunConfigurationMessage(message)
      if (hideRunTaskOutput) return@withStderrObserver
      setRunNodeRequestOutputVisible(previousOutput)
    }

    return OutputProcessingResult(output = output)
  }
}

internal data class MercuryHiddenRunNodeRefEntity(override val eid: Int) : Entity {
  companion object : EntityType<MercuryHiddenRunNodeRefEntity>(MercuryHiddenRunNodeRefEntity::class, ::MercuryHiddenRunNodeRefEntity) {
    val runNodeAttr = requiredTransient("runNode")
    val outputVisibleAttr = requiredTransient("outputVisible")
  }

  val runNode: RunNodeEntity by runNodeAttr
  val outputVisible: Boolean by outputVisibleAttr
}

internal fun createMercuryHiddenRunNodeRefEntity(root: RunNodeEntity) =
  with(MercuryHiddenRunNodeRefEntity) { new(runNodeAttr to root, outputVisibleAttr to false) }

internal fun setRunNodeRequestOutputVisible(output: RunOutput) = with(MercuryHiddenRunNodeRefEntity) {
  // Matches on the root node, so if several ref entities point at the same root, every one of them
  // is set visible.
  all().filter { it.runNode == output.runNodeEntity.root }.forEach { it[outputVisibleAttr] = true }
}

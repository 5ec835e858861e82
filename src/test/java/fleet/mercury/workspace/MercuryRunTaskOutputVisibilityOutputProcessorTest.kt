/*
 * Checks the run-output visibility processor through example.output. The first chunk alone decides
 * visibility, and other run types and non-root nodes get their output back untouched.
 */
package fleet.mercury.workspace

import example.output
import fleet.common.run.api.RunNodeEntity
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking

class MercuryRunTaskOutputVisibilityOutputProcessorTest {
  @Test
  fun `first chunk decides visibility`() = runBlocking {
    // Only a first chunk on stderr that contains the incompatible-configuration text hides output.
    // In the first case the later stderr chunk does not matter, and in the third case the missing
    // text leaves output visible.
    assertEquals(listOf(true, false, true),
      listOf(listOf("stdout:a", "stderr:b"), listOf("stderr:Incompatible run configuration", "stdout:a"), listOf("stderr:b")).map { output(it) })
  }

  @Test
  fun `other types and child nodes pass through`() = runBlocking {
    val root = RunNodeEntity.new()
    for ((type, node) in listOf("other" to root, "mercury.ios" to RunNodeEntity.new(RunNodeEntity.parentAttr to root))) {
      val output = RunOutput(node, emptyFlow())
      // assertSame requires the very same RunOutput object, not an equal wrapper.
      assertSame(output, MercuryRunTaskOutputVisibilityOutputProcessor(0).processOutput(RunTask(type), output).output)
    }
  }
}

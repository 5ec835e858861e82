/*
 * Renders a command and its arguments as one space-joined line, escaping spaces inside each part.
 */
package fleet.mercury.workspace.kdoctor

internal class CommandLine(
  private val command: String,
  private val args: Array<out String>
) : () -> String {
  override fun invoke(): String = listOf(command, *args).joinToString(" ", transform = EscapeSpaces)
}

/*
 * Keeps a file-private logger that KLoggers creates for the AndroidPluginMarker object's class.
 */
package fleet.mercury.workspace.gradle

import fleet.util.logging.KLoggers

private object AndroidPluginMarker {
  val logger = KLoggers.logger(AndroidPluginMarker::class)
}

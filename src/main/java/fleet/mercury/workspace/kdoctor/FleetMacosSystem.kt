/*
 * Assembles a kdoctor system for a macOS host. The same kdoctor logger goes both to the
 * LoggingSystemDelegate base and to the MacosSystemDelegate, which does the host-side work with
 * the given scope, host, environment overrides and root. By default, that logger adapts this
 * class's KLoggers logger.
 */
package fleet.mercury.workspace.kdoctor

import fleet.api.FileAddress
import fleet.common.topology.Host
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.kotlin.doctor.api.system.KdoctorLogger
import org.jetbrains.kotlin.doctor.api.system.LoggingSystemDelegate

class FleetMacosSystem(
  scope: CoroutineScope,
  private val root: FileAddress,
  private val host: Host,
  private val envOverride: Map<String, String> = emptyMap(),
  kdoctorLogger: KdoctorLogger = KLoggerKdoctorLoggerAdapter(KLoggers.logger(FleetMacosSystem::class)),
) : LoggingSystemDelegate(
  kdoctorLogger,
  MacosSystemDelegate(kdoctorLogger, scope, host, envOverride, root)
) {
  /**
   * POSIX mode bits for the file owner.
   */
  companion object {
    private const val S_IRUSR: Int = 0x100 /* read permission, owner */
    private const val S_IXUSR: Int = 0x40 /* execute permission, owner */
  }
}

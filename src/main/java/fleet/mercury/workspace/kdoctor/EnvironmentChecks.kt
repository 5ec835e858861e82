/*
 * Keeps a file-private logger that KLoggers creates for the EnvironmentChecks object's class.
 */
package fleet.mercury.workspace.kdoctor

import fleet.util.logging.KLoggers

private object EnvironmentChecks {
    val logger = KLoggers.logger(EnvironmentChecks::class)
}

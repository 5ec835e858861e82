/*
 * Lists three run task types and detects, by substring anywhere in a message, a report of an
 * incompatible run configuration.
 */
package fleet.mercury.common

object MercuryRunTaskOutputVisibility {
  val TYPES = setOf("mercury.android", "mercury.ios", "mercury.desktop")

  private const val INCOMPATIBLE_RUN_CONFIGURATION_MESSAGE = "Incompatible run configuration"

  fun isIncompatibleRunConfigurationMessage(message: String) = INCOMPATIBLE_RUN_CONFIGURATION_MESSAGE in message
}

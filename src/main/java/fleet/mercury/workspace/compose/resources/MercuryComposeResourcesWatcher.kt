/*
 * Declares a private singleton that only holds a logger named after its own class.
 */
package fleet.mercury.workspace.compose.resources

import fleet.util.logging.KLoggers

private object MercuryComposeResourcesWatcher {
  val logger = KLoggers.logger(MercuryComposeResourcesWatcher::class)
}

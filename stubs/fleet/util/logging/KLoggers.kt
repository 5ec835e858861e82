// Stand-in for the host's logging, on java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  val isInfoEnabled get() = logger.isLoggable(Level.INFO)
  fun info(message: String) = logger.info(message)
  fun debug(message: () -> String) = logger.fine(message)
  fun warn(message: () -> String) = logger.warning(message)
  fun error(message: () -> String) = logger.severe(message)
}

object KLoggers { fun logger(kclass: KClass<*>) = KLogger(Logger.getLogger(kclass.java.name)) }

// Stand-in for the host's smart mode.
package fleet.common.smartMode

import com.jetbrains.rhizomedb.changed

enum class SmartModeState { RUNNING, NOT_RUNNING }

@Volatile private var state = SmartModeState.NOT_RUNNING
fun smartModeState() = state

fun setSmartModeState(value: SmartModeState) {
  state = value
  changed()
}

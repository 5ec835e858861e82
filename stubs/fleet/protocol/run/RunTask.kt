// Stand-in for the host's run protocol.
package fleet.protocol.run

data class RunTask(val type: String)

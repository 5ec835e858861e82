// Stand-in for the host's utilities.
package fleet.util

fun ByteArray.decodeToStringUtf8() = decodeToString()

/*
 * Runs the doctor system on this machine. One test checks the working folder and the environment
 * override via example.doctor; the other checks exit codes, log lines and downloads on the failure
 * paths.
 */
package fleet.mercury.workspace.kdoctor

import example.doctor
import fleet.api.FileAddress
import fleet.common.topology.Host
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.jetbrains.kotlin.doctor.api.system.KdoctorLogger

class FleetMacosSystemTest {
  /**
   * Leading NAME=VALUE arguments become the environment override, and the root is the current
   * folder, so sh prints that folder and then hi.
   */
  @Test
  fun `runs in the root folder with the env override`() =
    assertEquals("code 0\n${System.getProperty("user.dir")}\nhi\n", doctor(listOf("A=hi", "sh", "-c", "pwd; echo \$A")))

  @Test
  fun `error paths`() {
    val root = Files.createTempDirectory("doctor")
    val logs = ArrayList<String>()
    val logger = object : KdoctorLogger {
      override fun d(message: () -> String) {}
      // Warnings go to e as well, so timeout and nonzero-exit warnings land in the same list as
      // errors.
      override fun w(message: () -> String) = e(message)
      // Cuts each message before " due" or " =" so that only a fixed prefix is compared.
      override fun e(message: () -> String) { logs += message().substringBefore(" due").substringBefore(" =") }
    }
    val system = MacosSystemDelegate(logger, CoroutineScope(Dispatchers.IO), Host(), emptyMap(), FileAddress("$root"), 500)
    // ls on a missing folder returns its own exit code 2. A program that cannot start, and sleep 5
    // running past the 500 ms timeout, both give -1.
    assertEquals(listOf(2, -1, -1), listOf(system.execute("ls", "no dir"), system.execute("no-such-program"), system.execute("sleep", "5")).map { it.code })
    assertEquals(listOf("Error code 'ls no\\ dir'", "IOException during the execution of no-such-program", "Timeout while running sleep 5"), logs)
    val source = Files.writeString(root.resolve("source"), "").toUri().toString()
    system.download(source, "$root/target")
    // The first download creates target, so the second one fails because that file already exists.
    assertFailsWith<FileAlreadyExistsException> { system.download(source, "$root/target") }
  }
}

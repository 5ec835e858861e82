// Stand-in for the host's topology: this machine.
package fleet.common.topology

import fleet.api.FileSystemApi
import fleet.api.exec.ExecApi

class Host {
  val exec = ExecApi()
  val fs = FileSystemApi()
  val os = System.getProperty("os.name")
}

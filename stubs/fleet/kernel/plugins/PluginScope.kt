// Stand-in for the host's plugin scope.
package fleet.kernel.plugins

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

class PluginScope(override val coroutineContext: CoroutineContext) : CoroutineScope

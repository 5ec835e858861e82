// Stand-in for the host's reactive queries.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.version
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

class Query<T>(val values: Flow<T>)

fun <T> query(read: () -> T) = Query(version.map { read() }.distinctUntilChanged())

fun <T : Any> queryNotNull(read: () -> T?) = Query(query(read).values.filterNotNull())

fun <T> Query<T>.asValuesFlow() = values

suspend fun <T> Query<T>.collect(block: suspend CoroutineScope.(T) -> Unit) = values.collectLatest { coroutineScope { block(it) } }

// Stand-in for the host's multiplatform shims.
package fleet.multiplatform.shims

import java.util.concurrent.atomic.AtomicReference

typealias AtomicRef<T> = AtomicReference<T>

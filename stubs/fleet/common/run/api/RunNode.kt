// Stand-in for the host's run nodes.
package fleet.common.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class RunNodeEntity(override val eid: Int) : Entity {
  companion object : EntityType<RunNodeEntity>(RunNodeEntity::class, ::RunNodeEntity) {
    val parentAttr = requiredTransient("parent")
  }
}

val RunNodeEntity.parent: RunNodeEntity? by RunNodeEntity.parentAttr

val RunNodeEntity.root: RunNodeEntity get() = parent?.root ?: this

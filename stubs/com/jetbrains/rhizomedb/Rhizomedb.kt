// Stand-in for the host's entity store, in memory.
package com.jetbrains.rhizomedb

import java.util.Collections
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

interface Entity { val eid: Int }

private val entities = ArrayList<Entity>()
private val values = Collections.synchronizedMap(HashMap<Pair<Int, Attributes.Required>, Any?>())
val version = MutableStateFlow(0)

fun changed() = version.update { it + 1 }

object Attributes {
  class Required {
    operator fun <T> getValue(thisRef: Entity, property: KProperty<*>) = values[thisRef.eid to this] as T
  }
}

operator fun Entity.set(attr: Attributes.Required, value: Any?) {
  values[eid to attr] = value
  changed()
}

open class EntityType<E : Entity>(private val kclass: KClass<E>, private val ctor: ((Int) -> E)?, vararg mixins: EntityType<*>) {
  fun requiredTransient(name: String) = Attributes.Required()

  fun new(vararg attrs: Pair<Attributes.Required, Any?>): E = synchronized(entities) {
    ctor!!(entities.size + 1).also { e -> attrs.forEach { values[e.eid to it.first] = it.second }; entities += e }
  }.also { changed() }

  fun all() = synchronized(entities) { entities.filterIsInstance(kclass.java) }
}

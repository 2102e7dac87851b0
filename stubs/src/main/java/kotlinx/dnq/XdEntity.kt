// Stand-in for Xodus DNQ's entities: an XdEntity keeps its properties in its TransientEntity;
// the companion of an entity class serves as its entity type.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class XdEntity(val entity: TransientEntity)

abstract class XdEntityType<out T : XdEntity>(internal val wrap: (TransientEntity) -> T)

/** A property kept in the entity under its name; [default] when it has no value. */
fun <T> xdProp(default: T? = null) = object : ReadWriteProperty<XdEntity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = (thisRef.entity[property.name] ?: default) as T

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        thisRef.entity[property.name] = value
    }
}

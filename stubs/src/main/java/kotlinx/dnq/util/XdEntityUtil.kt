// Stand-in for Xodus DNQ's entity helpers.
package kotlinx.dnq.util

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KProperty

/** Whether the transaction changed [property] of this entity. */
infix fun XdEntity.hasChanges(property: KProperty<*>) = property.name in entity.originals

/** The name under which the entities of [entityType] keep this property. */
@Suppress("UNUSED_PARAMETER")
fun KProperty<*>.getDBName(entityType: XdEntityType<*>) = name

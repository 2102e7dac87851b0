// Stand-in for Xodus's EventsMultiplexer: the listeners to which the store reports the changes of each entity type.
package jetbrains.exodus.entitystore

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener

class EventsMultiplexer {
    internal val listeners = HashMap<XdEntityType<*>, MutableList<XdEntityListener<*>>>()

    @Suppress("UNCHECKED_CAST")
    internal fun listenersOf(type: XdEntityType<*>) = listeners[type].orEmpty().toList() as List<XdEntityListener<XdEntity>>
}

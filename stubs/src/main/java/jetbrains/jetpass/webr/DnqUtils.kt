// Stand-in for jetpass's DNQ helpers: the multiplexer through which the store reports its changes.
package jetbrains.jetpass.webr

import jetbrains.exodus.entitystore.EventsMultiplexer

object DnqUtils {
    lateinit var changesMultiplexer: EventsMultiplexer
}

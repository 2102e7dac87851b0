// Stand-in for Xodus DNQ's entity listeners: what the store reports of the entities of one type.
package kotlinx.dnq.listener

import jetbrains.exodus.entitystore.EventsMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

interface XdEntityListener<T : XdEntity> {
    fun addedSync(added: T) {}

    /** Runs before the change is saved; an exception thrown here cancels the transaction. */
    fun updatedSyncBeforeConstraints(old: T, current: T) {}

    fun updatedSync(old: T, current: T) {}

    fun removedSync(removed: T) {}
}

fun <T : XdEntity> EventsMultiplexer.addListener(entityType: XdEntityType<T>, listener: XdEntityListener<T>) {
    listeners.getOrPut(entityType) { mutableListOf() }.add(listener)
}

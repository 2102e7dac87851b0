// Stand-in for Xodus DNQ's entity store: keeps its entities in memory. Changes are made in a transaction; when it is
// flushed, the listeners of the store's EventsMultiplexer hear of them, and one that throws before the save cancels it.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.EventsMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener

class TransientEntityStore {
    val eventsMultiplexer = EventsMultiplexer()
    private var transaction: MutableSet<TransientEntity>? = null

    internal fun changed(entity: TransientEntity) {
        checkNotNull(transaction) { "Entities are changed in a transaction" }.add(entity)
    }

    fun <T : XdEntity> new(type: XdEntityType<T>, init: T.() -> Unit = {}): T =
        type.wrap(TransientEntity(type, this).also(::changed)).apply(init)

    /**
     * The block takes no argument in this stub, unlike Xodus DNQ's transactional, which hands the
     * block its TransientStoreSession.
     */
    fun <T> transactional(changes: () -> T): T {
        val changed = LinkedHashSet<TransientEntity>()
        transaction = changed
        val result: T
        val olds: Map<TransientEntity, XdEntity>
        try {
            result = changes()
            olds = changed.associateWith { it.type.wrap(it.snapshot()) }
            for ((entity, old) in olds) if (!entity.isNew && !entity.isRemoved) {
                eventsMultiplexer.listenersOf(entity.type).forEach { it.updatedSyncBeforeConstraints(old, entity.type.wrap(entity)) }
            }
        } catch (e: Throwable) {
            changed.forEach(TransientEntity::rollback)
            throw e
        } finally {
            transaction = null
        }
        val events = olds.map { (entity, old) ->
            val current = entity.type.wrap(entity)
            val event: (XdEntityListener<XdEntity>) -> Unit = when {
                entity.isRemoved -> { listener -> listener.removedSync(current) }
                entity.isNew -> { listener -> listener.addedSync(current) }
                else -> { listener -> listener.updatedSync(old, current) }
            }
            eventsMultiplexer.listenersOf(entity.type) to event
        }
        changed.forEach(TransientEntity::save)
        events.forEach { (listeners, event) -> listeners.forEach(event) }
        return result
    }
}

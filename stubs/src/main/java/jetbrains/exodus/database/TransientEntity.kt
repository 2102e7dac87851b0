// Stand-in for Xodus DNQ's TransientEntity: an entity of the in-memory TransientEntityStore, with its values
// and, for those that the open transaction changed, the values they had before it.
package jetbrains.exodus.database

import kotlinx.dnq.XdEntityType

class TransientEntity internal constructor(
    internal val type: XdEntityType<*>,
    private val store: TransientEntityStore?,
    internal val values: MutableMap<String, Any?> = HashMap(),
    internal val originals: MutableMap<String, Any?> = HashMap(),
) {
    internal var isNew = true
    internal var isRemoved = false

    internal operator fun get(name: String) = values[name]

    internal operator fun set(name: String, value: Any?) {
        store!!.changed(this)
        if (name !in originals) originals[name] = values[name]
        values[name] = value
    }

    internal fun delete() {
        store!!.changed(this)
        isRemoved = true
    }

    /** The entity as it was before the open transaction; it still tells what the transaction changed. */
    internal fun snapshot() = TransientEntity(type, null, HashMap(values).apply { putAll(originals) }, HashMap(originals))

    internal fun rollback() {
        values.putAll(originals)
        originals.clear()
        isRemoved = false
    }

    internal fun save() {
        originals.clear()
        isNew = false
    }
}

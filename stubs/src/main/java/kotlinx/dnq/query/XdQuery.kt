// Stand-in for Xodus DNQ's queries: an XdQuery holds the entities it finds.
package kotlinx.dnq.query

import kotlinx.dnq.XdEntity

class XdQuery<out T : XdEntity>(internal val entities: List<T>)

fun <T : XdEntity> XdQuery<T>.asSequence() = entities.asSequence()

// Stand-ins for Hub's persistent model (jetpass): the root service, the backup settings and the store's roots.
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.TransientEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdProp

class XdRootService(entity: TransientEntity) : XdEntity(entity) {
    companion object : XdEntityType<XdRootService>(::XdRootService)

    var homeUrl: String? by xdProp()
}

class XdBackupSettings(entity: TransientEntity) : XdEntity(entity) {
    companion object : XdEntityType<XdBackupSettings>(::XdBackupSettings)

    var _backupFolder: String? by xdProp()
}

/** The store's one-of-a-kind entities; the store that holds them sets them. */
object XdRoots {
    lateinit var backupSettings: XdBackupSettings
}

/*
 * Keeps the bundle's backups directory property in step with the stored backup settings: a
 * listener on backup settings updates copies the current folder into the bundle property whenever
 * the folder field changed.
 */
package com.jetbrains.hub.service

import com.jetbrains.bundle.api.properties.BundlePropertiesService
import com.jetbrains.service.util.BundleProperty
import jetbrains.exodus.entitystore.EventsMultiplexer
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.util.hasChanges

fun updateBackupDirectoryOnBackupSettingsChange(eventsMultiplexer: EventsMultiplexer, bundleAPI: BundlePropertiesService) {
    // Reads the folder from the root backup settings, not from the listener's entity; a null
    // folder leaves the property as it was.
    val updateBackupDirectory = {
        XdRoots.backupSettings._backupFolder?.let { backupFolder ->
            // The bundle service has to run with its own class loader
            withClassLoader(bundleAPI.javaClass.classLoader) {
                bundleAPI.updateProperty(BundleProperty.BACKUPS_DIR.prefixedName, backupFolder)
            }
        }
    }

    eventsMultiplexer.addListener(XdBackupSettings, object : XdEntityListener<XdBackupSettings> {
        override fun updatedSync(old: XdBackupSettings, current: XdBackupSettings) {
            // Edits to other backup settings fields leave the property alone.
            if (old.hasChanges(XdBackupSettings::_backupFolder)) {
                updateBackupDirectory()
            }
        }
    })
}

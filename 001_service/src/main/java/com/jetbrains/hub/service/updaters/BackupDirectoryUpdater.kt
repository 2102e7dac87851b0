/*
 * Registers a listener that copies Hub's backup folder into the bundle's backup-directory property
 * whenever the backup settings entity is updated.
 */
package com.jetbrains.hub.service.updaters

import com.jetbrains.bundle.api.properties.BundlePropertiesService
import com.jetbrains.hub.service.withClassLoader
import com.jetbrains.service.util.BundleProperty

import jetbrains.exodus.entitystore.EventsMultiplexer
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.util.hasChanges

internal fun updateBackupDirectoryOnBackupSettingsChange(
    eventsMultiplexer: EventsMultiplexer,
    bundleAPI: BundlePropertiesService) {

    // Reads the current folder from the backup settings root. A null folder sends nothing, so the
    // bundle keeps its previous value.
    fun updateBackupDirectory() {
        XdRoots.backupSettings._backupFolder?.let {
            // The property is updated with the bundle API's class loader as the context class loader
            withClassLoader(bundleAPI::class.java.classLoader) {
                bundleAPI.updateProperty(BundleProperty.BACKUPS_DIR.prefixedName, it)
            }
        }
    }

    eventsMultiplexer.addListener(XdBackupSettings, object : XdEntityListener<XdBackupSettings> {

        override fun updatedSync(old: XdBackupSettings, current: XdBackupSettings) {
            // Updates that leave _backupFolder unchanged are ignored, so other backup setting
            // edits never touch the bundle property.
            if (old.hasChanges(XdBackupSettings::_backupFolder)) {
                updateBackupDirectory()
            }
        }
    })
}

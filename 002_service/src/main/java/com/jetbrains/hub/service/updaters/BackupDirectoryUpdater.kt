/*
 * Keeps the bundle's backup directory property in step with Hub's backup settings by listening for
 * synchronous updates of the backup settings entity and pushing the new folder through the bundle
 * facade.
 */
package com.jetbrains.hub.service.updaters

import com.jetbrains.bundle.api.properties.BundlePropertiesService
import com.jetbrains.hub.service.withClassLoader
import com.jetbrains.service.util.BundleProperty
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.webr.DnqUtils
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.util.hasChanges

fun updateBackupDirectoryOnBackupSettingsChange(bundleAPI: BundlePropertiesService) {
    DnqUtils.changesMultiplexer.addListener(XdBackupSettings, object : XdEntityListener<XdBackupSettings> {
        override fun updatedSync(old: XdBackupSettings, current: XdBackupSettings) {
            // Only a change to the folder field triggers a push, so other backup setting edits are
            // ignored.
            if (old.hasChanges(XdBackupSettings::_backupFolder)) {
                updateBackupDirectory(bundleAPI)

            }
        }
    })
}

private fun updateBackupDirectory(bundleAPI: BundlePropertiesService) {
    // A null folder sends nothing, so the bundle keeps its previous value.
    XdRoots.backupSettings._backupFolder?.let {
        withClassLoader(bundleAPI.javaClass.classLoader) {
            bundleAPI.updateProperty(BundleProperty.BACKUPS_DIR.prefixedName, it)
        }
    }
}

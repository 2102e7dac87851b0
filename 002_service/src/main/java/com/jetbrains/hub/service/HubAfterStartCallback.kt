/*
 * After the service starts, reads service-config.properties, strips the password entries and saves
 * the file back, then decides whether to synchronise setting changes. Only when the service runs
 * inside the bundle's process, the product name is Hub and the bundle facade in the parameters is
 * a BundlePropertiesService does it register two listeners: one for the service home URL under the
 * hub sub-context and one for the backup folder. If the service runs in a separate process, or the
 * facade is of the wrong type, it logs a warning. A non-Hub product in the shared process is
 * skipped without a log entry.
 */
package com.jetbrains.hub.service

import com.jetbrains.bundle.api.properties.BundlePropertiesService
import com.jetbrains.hub.service.updaters.updateBackupDirectoryOnBackupSettingsChange
import com.jetbrains.hub.service.updaters.updateBaseUrlOnServiceHomeUrlSettingChange
import com.jetbrains.service.util.BundleProperty
import com.jetbrains.service.util.ConfiguratorUtils
import com.jetbrains.service.util.contract.callbacks.impl.log4j.AfterStartCallback
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper
import java.io.File
import java.util.Properties

class HubAfterStartCallback : AfterStartCallback() {

    override fun doPerform(parameters: Map<String, Any?>) {
        val configFile = File(getServiceConfigDirectory(parameters), "service-config.properties")
        // Loading has a side effect: the file on disk is rewritten without the password entries.
        val properties = loadPropertiesSafe(configFile)
        val isHub = isHubProduct(properties)
        val helper = PropertiesBasedConfigurationHelper.getHelper()
        val isHubSharedProcessWithBundles = isInTheSameProcess(helper, properties)
        if (isHubSharedProcessWithBundles) {
            // The facade arrives untyped in the parameters map, so a missing entry (null) fails
            // the type check below and only produces a warning.
            val bundleAPI = parameters["jetbrains.bundle.service"]
            if (isHub) {
                if (bundleAPI is BundlePropertiesService) {
                    val hubContext: String = helper.getServiceSubContext(properties, "hub")
                    subscribeOnServiceHomeUrlSettingChange(bundleAPI, hubContext)
                    subscribeOnBackupSettingsChange(bundleAPI)
                } else {
                    logger.warn("Cannot find a Ring Bundle API facade instance. Setting changes will not be synchronized")
                }
            }
        } else {
            logger.warn("Hub is running in a separate process. Setting changes will not be synchronized")
        }
    }

    private fun subscribeOnServiceHomeUrlSettingChange(bundleAPI: BundlePropertiesService, hubContext: String) {
        updateBaseUrlOnServiceHomeUrlSettingChange(bundleAPI, hubContext)
    }

    private fun subscribeOnBackupSettingsChange(bundleAPI: BundlePropertiesService) {
        updateBackupDirectoryOnBackupSettingsChange(bundleAPI)
    }

    private fun loadPropertiesSafe(file: File): Properties {
        val properties = ConfiguratorUtils.loadPropertiesFile(file)

        // hide passwords from configuration file
        HubInternalProperties.ADMIN_PASSWORD.removeServletParameter(properties)
        properties.remove(BundleProperty.ROOT_PASSWORD.prefixedName)

        // write back to file without passwords
        ConfiguratorUtils.savePropertiesFile(file, properties)

        return properties
    }

    /**
     * A missing or non-String product name yields false, and the comparison ignores case, so "HUB"
     * also counts.
     */
    private fun isHubProduct(properties: Properties) =
            (properties["bundle.product.name"] as? String)?.equals("Hub", ignoreCase = true) == true

    // a "bundledin" service property means Hub runs inside the bundle's process
    private fun isInTheSameProcess(helper: PropertiesBasedConfigurationHelper, properties: Properties) =
            helper.getServiceProperty(properties, "bundledin") != null
}

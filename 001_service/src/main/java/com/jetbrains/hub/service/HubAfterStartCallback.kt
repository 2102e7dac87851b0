/*
 * Runs once the service has started: it reads service-config.properties from the service config
 * directory, strips password entries and writes the file back, then decides which setting-sync
 * listeners to register with the bundle. Nothing is subscribed unless the "bundledin" property is
 * present. The base URL and backup directory listeners also need the product name to be Hub and
 * the bundle facade to be a BundlePropertiesService. The client certificate listener only needs
 * the facade to implement ClientCertificateAuthSettingsService. All listeners go to one
 * Spring-provided EventsMultiplexer, and each skipped case logs a warning instead.
 */
package com.jetbrains.hub.service

import com.jetbrains.bundle.api.clientcert.ClientCertificateAuthSettingsService
import com.jetbrains.bundle.api.properties.BundlePropertiesService
import com.jetbrains.hub.service.updaters.updateBackupDirectoryOnBackupSettingsChange
import com.jetbrains.hub.service.updaters.updateBaseUrlOnServiceHomeUrlSettingChange
import com.jetbrains.hub.service.updaters.updateTrustedIssuersOnClientCertificateModuleChange
import com.jetbrains.service.util.BundleProperty
import com.jetbrains.service.util.ConfiguratorUtils
import com.jetbrains.service.util.contract.callbacks.impl.log4j.AfterStartCallback
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper

import java.io.File
import java.util.Properties

import jetbrains.exodus.entitystore.EventsMultiplexer
import jetbrains.jetpass.spring.SpringUtils

class HubAfterStartCallback : AfterStartCallback() {

    /**
     * Resolved from the Spring context through a property delegate and shared by all three
     * subscription helpers.
     */
    private val eventsMultiplexer: EventsMultiplexer by SpringUtils.bean()

    override fun doPerform(parameters: Map<String?, Any?>) {
        val configFile = File(getServiceConfigDirectory(parameters), "service-config.properties")
        // Loading also rewrites the file on disk without the password entries, so the decisions
        // below read the stripped properties.
        val properties: Properties = loadPropertiesSafe(configFile)
        val isHubProduct = properties.isHubProduct()
        // The same helper answers the same-process check and builds the hub subcontext passed to
        // the base URL updater.
        val helper = PropertiesBasedConfigurationHelper.getHelper()
        val isHubSharesProcessWithBundle = properties.isInTheSameProcess(helper)

        if (isHubSharesProcessWithBundle) {
            // The value may be absent or of any type. A null fails both is-checks below, so only
            // the warnings are logged.
            val bundleAPI = parameters["jetbrains.bundle.service"]

            if (isHubProduct) {
                if (bundleAPI is BundlePropertiesService) {
                    // The "hub" subcontext of the loaded properties tells the base URL updater
                    // which service's URL to keep in sync.
                    subscribeOnServiceHomeUrlSettingChange(bundleAPI, helper.getServiceSubContext(properties, "hub"))
                    subscribeOnBackupSettingsChange(bundleAPI)
                }
                else {
                    logger.warn("Cannot find a Ring Bundle API facade instance. Setting changes will not be synchronized")
                }
            }

            // Without this interface the client certificate settings are not synchronized
            if (bundleAPI is ClientCertificateAuthSettingsService) {
                subscribeOnClientCertificateAuthModuleChange(bundleAPI)
            }
            else {
                val contractName = ClientCertificateAuthSettingsService::class.java.simpleName
                logger.warn("Bundle API doesn't implement $contractName interface. " +
                            "Client certificate data will not be synchronized")
            }
        }
        else {
            logger.warn("Hub is running in a separate process. Setting changes will not be synchronized")
        }
    }

    private fun subscribeOnServiceHomeUrlSettingChange(bundleAPI: BundlePropertiesService, hubContext: String) {
        updateBaseUrlOnServiceHomeUrlSettingChange(eventsMultiplexer, bundleAPI, hubContext)
    }

    private fun subscribeOnBackupSettingsChange(bundleAPI: BundlePropertiesService) {
        updateBackupDirectoryOnBackupSettingsChange(eventsMultiplexer, bundleAPI)
    }

    private fun subscribeOnClientCertificateAuthModuleChange(bundleAPI: ClientCertificateAuthSettingsService) {
        updateTrustedIssuersOnClientCertificateModuleChange(eventsMultiplexer, bundleAPI)
    }

    /**
     * Order matters: load, remove both password entries, save, then return, so the file on disk
     * and the returned object both lack the passwords.
     */
    private fun loadPropertiesSafe(file: File): Properties {
        val props: Properties = ConfiguratorUtils.loadPropertiesFile(file)
        HubInternalProperties.ADMIN_PASSWORD.removeServletParameter(props)
        props.remove(BundleProperty.ROOT_PASSWORD.prefixedName)
        ConfiguratorUtils.savePropertiesFile(file, props)
        return props
    }

    private fun Properties.isHubProduct() : Boolean {
        val productName = get("bundle.product.name") as? String
        // Case-insensitive, so "Hub" or "HUB" gives true, while a missing or non-String value
        // gives false.
        return productName?.equals("Hub", true) ?: false
    }

    private fun Properties.isInTheSameProcess(helper: PropertiesBasedConfigurationHelper) : Boolean {
        // Only the presence of the property counts, not its value.
        return helper.getServiceProperty(this, "bundledin") != null
    }
}

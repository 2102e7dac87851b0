/*
 * Keeps the bundle's base URL property in step with the root service's homeUrl. A listener on
 * XdRootService changes first validates a changed homeUrl before constraints are checked, then
 * applies it after the update. The base URL is homeUrl with the trailing hubContext removed, and
 * failures surface as constraint violations on the homeUrl property.
 */
package com.jetbrains.hub.service.updaters

import com.jetbrains.bundle.api.exceptions.BundleBackendException
import com.jetbrains.bundle.api.properties.BundlePropertiesService
import com.jetbrains.hub.service.withClassLoader
import com.jetbrains.service.util.BundleProperty

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException
import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService
import jetbrains.jetpass.webr.DnqUtils

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.hasChanges

fun updateBaseUrlOnServiceHomeUrlSettingChange(
        bundleAPI: BundlePropertiesService,
        hubContext: String) {
    val baseUriPropertyName = BundleProperty.BASE_URL.prefixedName
    DnqUtils.changesMultiplexer.addListener(XdRootService, object : XdEntityListener<XdRootService> {
        override fun updatedSyncBeforeConstraints(old: XdRootService, current: XdRootService) {
            if (current.hasChanges(XdRootService::homeUrl)) {
                validateBaseUrl(hubContext, bundleAPI, baseUriPropertyName, current)
            }
        }

        override fun updatedSync(old: XdRootService, current: XdRootService) {
            if (old.hasChanges(XdRootService::homeUrl)) {
                updateBaseUrl(hubContext, bundleAPI, baseUriPropertyName, current)
            }
        }
    })
}

/**
 * A null displayMessage falls back to the generic message, so the user always sees some text.
 */
private fun createValidationException(xdService: XdRootService, displayMessage: String?): ConstraintsValidationException {
    val message = "Invalid homeUrl property"
    return ConstraintsValidationException(
            SimplePropertyValidationException(
                    message,
                    displayMessage ?: message,
                    xdService.entity as TransientEntity,
                    XdRootService::homeUrl.getDBName(XdRootService)))
}

private fun validateBaseUrl(hubContext: String, bundleAPI: BundlePropertiesService, baseUriPropertyName: String, xdService: XdRootService) {
    // A null homeUrl skips validation entirely, and no base URL is checked.
    xdService.homeUrl?.let { homeUrl ->
        if (!homeUrl.endsWith(hubContext)) throw createValidationException(xdService, "The homeUrl should end with '$hubContext'")
        // Example: homeUrl "x/hub" with hubContext "/hub" yields base URL "x".
        val baseUrl = homeUrl.dropLast(hubContext.length)

        // The bundle call runs under the bundle's own class loader.
        withClassLoader(bundleAPI.javaClass.classLoader) {
            try {
                bundleAPI.validateProperty(baseUriPropertyName, baseUrl)
            } catch (ex: BundleBackendException) {
                throw createValidationException(xdService, ex.message)
            }
        }
    }
}

private fun updateBaseUrl(hubContext: String, bundleAPI: BundlePropertiesService, baseUriPropertyName: String, xdService: XdRootService) {
    xdService.homeUrl?.let { homeUrl ->
        check(homeUrl.endsWith(hubContext))
        val baseUrl = homeUrl.dropLast(hubContext.length)

        // Writes the derived base URL with the same class-loader switch used during validation.
        withClassLoader(bundleAPI.javaClass.classLoader) {
            bundleAPI.updateProperty(baseUriPropertyName, baseUrl)
        }
    }
}

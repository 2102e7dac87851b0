/*
 * Keeps the bundle's base URL property in step with the root service's homeUrl. A listener
 * registered on XdRootService first validates a changed homeUrl before constraints are checked,
 * then writes the derived base URL once the update goes through. The base URL is the homeUrl with
 * the trailing hubContext suffix removed. Both bundle calls run under the bundle API's class
 * loader.
 */
package com.jetbrains.hub.service.updaters

import com.jetbrains.bundle.api.exceptions.BundleBackendException
import com.jetbrains.bundle.api.properties.BundlePropertiesService
import com.jetbrains.hub.service.withClassLoader
import com.jetbrains.service.util.BundleProperty
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException
import jetbrains.exodus.entitystore.EventsMultiplexer
import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.hasChanges

fun updateBaseUrlOnServiceHomeUrlSettingChange(
    eventsMultiplexer: EventsMultiplexer,
    bundleAPI: BundlePropertiesService,
    hubContext: String
) {
    val baseUriPropertyName = BundleProperty.BASE_URL.prefixedName

    fun validateBaseUrl(rootService: XdRootService) {
        fun createException(displayMessage: String?) = ConstraintsValidationException(
            SimplePropertyValidationException(
                "Invalid homeUrl property",
                displayMessage ?: "Invalid homeUrl property",
                rootService.entity as TransientEntity,
                XdRootService::homeUrl.getDBName(XdRootService)
            )
        )

        // A null homeUrl skips validation entirely. Example: homeUrl "a/hub" with hubContext
        // "/hub" passes the suffix test and yields base URL "a".
        rootService.homeUrl?.let { url ->
            if (!url.endsWith(hubContext)) {
                throw createException("The homeUrl should end with '$hubContext'")
            }
            val baseUrl = url.dropLast(hubContext.length)

            withClassLoader(bundleAPI.javaClass.classLoader) {
                try {
                    bundleAPI.validateProperty(baseUriPropertyName, baseUrl)
                } catch (ex: BundleBackendException) {
                    // A bundle rejection becomes a constraint violation on the homeUrl field, so
                    // the entity change fails with the bundle's own message.
                    throw createException(ex.message)
                }
            }
        }
    }

    fun updateBaseUrl(rootService: XdRootService) {
        // A null homeUrl leaves the bundle property untouched.
        rootService.homeUrl?.let { url ->
            val baseUrl = url.dropLast(hubContext.length)
            check(url.endsWith(hubContext))

            withClassLoader(bundleAPI.javaClass.classLoader) {
                bundleAPI.updateProperty(baseUriPropertyName, baseUrl)
            }
        }
    }

    val homeUrlChangeListener = object : XdEntityListener<XdRootService> {
        // Runs before constraints, so an unacceptable homeUrl aborts the change before the bundle
        // property is ever touched.
        override fun updatedSyncBeforeConstraints(old: XdRootService, current: XdRootService) {
            if (current hasChanges XdRootService::homeUrl) {
                validateBaseUrl(current)
            }
        }

        // Runs after validation has succeeded and pushes the new base URL into the bundle
        // properties.
        override fun updatedSync(old: XdRootService, current: XdRootService) {
            if (old hasChanges XdRootService::homeUrl) {
                updateBaseUrl(current)
            }
        }
    }

    eventsMultiplexer.addListener(XdRootService, homeUrlChangeListener)
}

/*
 * Keeps the bundle's base URL in step with the root service's homeUrl by registering a listener on
 * XdRootService entities. The base URL is homeUrl with the hubContext suffix removed. Before
 * constraints are checked, a changed homeUrl is validated. A missing suffix or a
 * BundleBackendException becomes a ConstraintsValidationException, which rejects the change. In
 * the later sync update, the derived value is written to the bundle properties. Both bundleAPI
 * calls run under the bundle API's own class loader.
 */
package com.jetbrains.hub.service

import com.jetbrains.bundle.api.exceptions.BundleBackendException
import com.jetbrains.bundle.api.properties.BundlePropertiesService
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

/**
 * Registers a listener that validates and updates the bundle base url according to the homeUrl setting of XdRootService.
 */
fun updateBaseUrlOnServiceHomeUrlSettingChange(
    eventsMultiplexer: EventsMultiplexer,
    bundleAPI: BundlePropertiesService,
    hubContext: String,
) {
    val baseUriPropertyName = BundleProperty.BASE_URL.prefixedName

    fun XdRootService.validateBaseUrl() {
        fun createException(displayMessage: String?): ConstraintsValidationException {
            val message = "Invalid homeUrl property"
            return ConstraintsValidationException(
                SimplePropertyValidationException(
                    message,
                    displayMessage ?: message,
                    entity as TransientEntity,
                    XdRootService::homeUrl.getDBName(XdRootService)
                )
            )
        }

        // A null homeUrl skips validation entirely, so the bundle base URL is left as it was.
        val originHomeUrl = homeUrl ?: return

        if (!originHomeUrl.endsWith(hubContext)) {
            throw createException("The homeUrl should end with '$hubContext'")
        }

        // With hubContext "/hub", a homeUrl of "X/hub" gives the base URL "X".
        val originBaseUrl = originHomeUrl.dropLast(hubContext.length)
        withClassLoader(bundleAPI.javaClass.classLoader) {
            try {
                bundleAPI.validateProperty(baseUriPropertyName, originBaseUrl)
            } catch (ex: BundleBackendException) {
                // The backend's message becomes the user-facing display message; if it is null,
                // the generic message is shown instead.
                throw createException(ex.message)
            }
        }
    }

    fun XdRootService.updateBaseUrl() {
        val originHomeUrl = homeUrl ?: return
        // Throws IllegalStateException if the suffix is absent; validateBaseUrl is expected to
        // have rejected such values earlier in the same update.
        check(originHomeUrl.endsWith(hubContext))
        val originBaseUrl = originHomeUrl.dropLast(hubContext.length)
        withClassLoader(bundleAPI.javaClass.classLoader) {
            bundleAPI.updateProperty(baseUriPropertyName, originBaseUrl)
        }
    }
    eventsMultiplexer.addListener(XdRootService, object : XdEntityListener<XdRootService> {
            override fun updatedSyncBeforeConstraints(old: XdRootService, current: XdRootService) {
                // Throwing here, before constraint validation, makes the save fail.
                if (current.hasChanges(XdRootService::homeUrl))
                    current.validateBaseUrl()
            }

            override fun updatedSync(old: XdRootService, current: XdRootService) {
                if (old.hasChanges(XdRootService::homeUrl))
                    current.updateBaseUrl()
            }
        }
    )
}

package com.jetbrains.hub.service

import java.util.Properties

/**
 * Hub's internal properties. The bundle hands each of them to Hub's servlet as a parameter
 * of service-config.properties, under the key `servlet.parameter.<name>`.
 */
enum class HubInternalProperties(private val propertyName: String) {
    ADMIN_PASSWORD("hub.admin.password");

    /**
     * Removes `servlet.parameter.<name>`; when the key is absent, the properties stay unchanged.
     */
    fun removeServletParameter(properties: Properties) {
        properties.remove("servlet.parameter.$propertyName")
    }
}

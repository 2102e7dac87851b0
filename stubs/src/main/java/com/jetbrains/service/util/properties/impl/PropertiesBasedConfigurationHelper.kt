// Stand-in for the service launcher's configuration helper: reads a service's settings from its loaded properties.
package com.jetbrains.service.util.properties.impl

import java.util.Properties

class PropertiesBasedConfigurationHelper private constructor() {
    /** The context path of [service]: key `<service>.context`, `/<service>` when absent. */
    fun getServiceSubContext(properties: Properties, service: String): String =
        properties.getProperty("$service.context", "/$service")

    /** The service property [name]: key `service.<name>`, null when absent. */
    fun getServiceProperty(properties: Properties, name: String): String? = properties.getProperty("service.$name")

    companion object {
        @JvmStatic
        fun getHelper() = PropertiesBasedConfigurationHelper()
    }
}

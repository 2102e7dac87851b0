// Stand-in for the service launcher's ConfiguratorUtils: loads and saves a properties file.
package com.jetbrains.service.util

import java.io.File
import java.util.Properties

object ConfiguratorUtils {
    fun loadPropertiesFile(file: File) = Properties().apply { file.reader().use { load(it) } }

    fun savePropertiesFile(file: File, properties: Properties) = file.writer().use { properties.store(it, null) }
}

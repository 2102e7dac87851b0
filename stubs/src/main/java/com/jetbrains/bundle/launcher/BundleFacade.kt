// Stand-in for the bundle's facade, which the bundle hands to Hub as "jetbrains.bundle.service":
// it keeps the bundle's properties and the client-certificate settings that Hub gives it.
package com.jetbrains.bundle.launcher

import com.jetbrains.bundle.api.clientcert.ClientCertificateAuthSettingsService
import com.jetbrains.bundle.api.exceptions.BundleBackendException
import com.jetbrains.bundle.api.properties.BundlePropertiesService
import com.jetbrains.service.util.BundleProperty
import java.net.URI
import java.net.URISyntaxException

class BundleFacade : BundlePropertiesService, ClientCertificateAuthSettingsService {
    val properties = HashMap<String, String>()
    var clientCertificateAuthEnabled: Boolean? = null
    var clientCertificates: List<String> = emptyList()

    override fun validateProperty(name: String, value: String) {
        if (name != BundleProperty.BASE_URL.prefixedName) return
        val url = try {
            URI(value)
        } catch (e: URISyntaxException) {
            throw BundleBackendException("The base URL '$value' is not a URL: ${e.reason}")
        }
        if (url.scheme !in setOf("http", "https") || url.host == null) {
            throw BundleBackendException("The base URL should be an absolute http or https URL, not '$value'")
        }
    }

    override fun updateProperty(name: String, value: String) {
        properties[name] = value
    }

    override fun changeClientCertificateAuthSettings(enabled: Boolean, certificates: List<String>) {
        clientCertificateAuthEnabled = enabled
        clientCertificates = certificates
    }
}

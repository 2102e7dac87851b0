// Stand-in for the bundle's API: the client-certificate auth settings that Hub hands to the bundle.
package com.jetbrains.bundle.api.clientcert

interface ClientCertificateAuthSettingsService {
    /** [certificates] are the trusted issuers, PEM-encoded. */
    fun changeClientCertificateAuthSettings(enabled: Boolean, certificates: List<String>)
}

/*
 * Mirrors the stored client certificate auth module into the client certificate auth settings
 * service. It registers a listener on the events multiplexer that, on each add, update or removal
 * of that entity, pushes an enabled flag and a list of trusted issuer certificates in PEM form.
 * Removal sends disabled with no certificates.
 */
package com.jetbrains.hub.service.updaters

import com.jetbrains.bundle.api.clientcert.ClientCertificateAuthSettingsService
import jetbrains.exodus.entitystore.EventsMultiplexer
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateAuthModule
import jetbrains.jetpass.core.security.cert.serializeToPEM
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.asSequence
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

fun updateTrustedIssuersOnClientCertificateModuleChange(eventsMultiplexer: EventsMultiplexer, service: ClientCertificateAuthSettingsService) {
    eventsMultiplexer.addListener(XdClientCertificateAuthModule, object : XdEntityListener<XdClientCertificateAuthModule> {
        override fun addedSync(added: XdClientCertificateAuthModule) = updateBundleService(added)
        // Only the current state is used, so the service always receives the complete latest list
        // rather than a diff.
        override fun updatedSync(old: XdClientCertificateAuthModule, current: XdClientCertificateAuthModule) = updateBundleService(current)
        override fun removedSync(removed: XdClientCertificateAuthModule) {
            service.changeClientCertificateAuthSettings(false, emptyList())
        }

        private fun updateBundleService(module: XdClientCertificateAuthModule) {
            val isEnabled = !module.disabled
            val x509Certificates = module.trustedIssuers.asSequence().map { it.javaCertificate }.toList()
            // The issuers are read even when the module is disabled, so the log still shows their
            // subjects while the service gets an empty list.
            val certificates = if (isEnabled) x509Certificates.map(::serializeToPEM) else emptyList()

            logger.info { "Updating client certificate auth settings: [enabled: $isEnabled, certificates: ${x509Certificates.map { it.subjectDN }}]" }
            service.changeClientCertificateAuthSettings(isEnabled, certificates)
        }
    })
}

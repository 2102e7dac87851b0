/*
 * Checks that changes to the client-certificate auth module in the store reach the bundle facade
 * through the launcher. It also checks that a bundle service without the client-certificate
 * interface only gets a printed warning, while base-URL syncing still works. Each launcher's apply
 * returns what the facade holds after the change.
 */
package com.jetbrains.hub.service

import com.jetbrains.bundle.api.properties.BundlePropertiesService
import com.jetbrains.bundle.launcher.BundleFacade
import com.jetbrains.bundle.launcher.BundleLauncher
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ClientCertificateSettingsTest {
    @TempDir
    lateinit var configDirectory: File

    /**
     * bundleService maps the facade to the object that the callback receives as the bundle
     * service; by default that object is the facade itself.
     */
    private fun start(productName: String, bundleService: (BundleFacade) -> Any = { it }): BundleLauncher {
        File(configDirectory, "service-config.properties").writeText("bundle.product.name=$productName\nservice.bundledin=true")
        val facade = BundleFacade()
        return BundleLauncher(configDirectory, facade, bundleService(facade))
    }

    /**
     * The value is the comma-separated paths of issuer PEM test resources; a resource that is not
     * found fails here with a NullPointerException.
     */
    private fun issuers(vararg names: String) =
        "clientCert=" + names.joinToString(",") { javaClass.getResource("/issuer-$it.pem")!!.path }

    @Test
    fun `client certificate settings reach the bundle`() {
        val launcher = start("Hub")
        assertEquals("client certificate auth: enabled=true, issuers=[CN=Issuer A, CN=Issuer B]", launcher.apply(issuers("a", "b")))
        assertEquals("client certificate auth: enabled=true, issuers=[CN=Issuer A, CN=Issuer B, CN=Issuer C]",
            launcher.apply(issuers("a", "b", "c")))
        assertEquals("client certificate auth: enabled=false, issuers=[]", launcher.apply("clientCert=disable"))
        launcher.apply("clientCert=enable")
        // Deleting the module must leave the facade disabled with no issuers, whatever the enable
        // before it did.
        assertEquals("client certificate auth: enabled=false, issuers=[]", launcher.apply("clientCert=delete"))
    }

    @Test
    fun `client certificates reach the bundle of any product that takes them`() {
        assertEquals("client certificate auth: enabled=true, issuers=[CN=Issuer A]", start("YouTrack").apply(issuers("a")))

        val log = ByteArrayOutputStream()
        val err = System.err
        // System.err is swapped for the buffer only while starting, and finally restores it even
        // if start throws, so the warning can be read from log.
        System.setErr(PrintStream(log, true))
        val launcher = try {
            start("Hub") { facade -> object : BundlePropertiesService by facade {} }
        } finally {
            System.setErr(err)
        }
        assertTrue(log.toString().contains("Bundle API doesn't implement ClientCertificateAuthSettingsService interface. " +
            "Client certificate data will not be synchronized"), log.toString())
        assertEquals("bundle.base-url=http://localhost:8080", launcher.apply("homeUrl=http://localhost:8080/hub"))
    }
}

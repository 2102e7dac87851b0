// Stand-in for the bundle's launcher: once Hub has started, it calls the service plug-in as the bundle does, with the
// bundle facade and the service's config directory, and with an in-memory entity store holding Hub's root service and
// backup settings, which Hub reaches through Spring and DnqUtils. Then it applies changes to Hub's settings.
package com.jetbrains.bundle.launcher

import com.jetbrains.service.util.BundleProperty
import com.jetbrains.service.util.contract.callbacks.impl.log4j.AfterStartCallback
import java.io.File
import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdCertificate
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateAuthModule
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.webr.DnqUtils
import kotlinx.dnq.query.XdQuery
import org.springframework.context.support.GenericApplicationContext

class BundleLauncher(configDirectory: File, val facade: BundleFacade = BundleFacade(), bundleService: Any = facade) {
    private val store = TransientEntityStore()
    val rootService: XdRootService
    private var clientCertificateAuthModule: XdClientCertificateAuthModule? = null

    init {
        rootService = store.transactional {
            XdRoots.backupSettings = store.new(XdBackupSettings)
            store.new(XdRootService)
        }
        SpringUtils.applicationContext = GenericApplicationContext().apply {
            beanFactory.registerSingleton("eventsMultiplexer", store.eventsMultiplexer)
            refresh()
        }
        DnqUtils.changesMultiplexer = store.eventsMultiplexer
        val callback = Class.forName("com.jetbrains.hub.service.HubAfterStartCallback")
            .getDeclaredConstructor().newInstance() as AfterStartCallback
        callback.perform(mapOf(
            "jetbrains.bundle.service" to bundleService,
            AfterStartCallback.SERVICE_CONFIG_DIRECTORY to configDirectory.path,
        ))
    }

    /** Applies a change of Hub's settings, `name=value`, in its own transaction, and tells what the bundle holds then. */
    fun apply(change: String): String {
        val (name, value) = change.split("=", limit = 2)
        val property = try {
            store.transactional {
                when (name) {
                    "homeUrl" -> BundleProperty.BASE_URL.also { rootService.homeUrl = value }
                    "backupFolder" -> BundleProperty.BACKUPS_DIR.also { XdRoots.backupSettings._backupFolder = value }
                    "clientCert" -> { changeClientCertificateAuthModule(value); null }
                    else -> throw IllegalArgumentException("Unknown change: $change")
                }
            }
        } catch (e: ConstraintsValidationException) {
            return e.message!!
        }
        if (property != null) return "${property.prefixedName}=${facade.properties[property.prefixedName]}"
        val issuers = facade.clientCertificates.map { readCertificate(it.byteInputStream()).subjectX500Principal }
        return "client certificate auth: enabled=${facade.clientCertificateAuthEnabled}, issuers=$issuers"
    }

    /** [value]: `enable`, `disable`, `delete`, or the PEM files of the trusted issuers, separated by commas. */
    private fun changeClientCertificateAuthModule(value: String) {
        val module = clientCertificateAuthModule ?: store.new(XdClientCertificateAuthModule)
        clientCertificateAuthModule = module
        when (value) {
            "enable", "disable" -> module.disabled = value == "disable"
            "delete" -> module.entity.delete().also { clientCertificateAuthModule = null }
            else -> module.trustedIssuers = XdQuery(value.split(",").map { file ->
                store.new(XdCertificate) { javaCertificate = File(file).inputStream().use(::readCertificate) }
            })
        }
    }

    private fun readCertificate(input: InputStream) =
        CertificateFactory.getInstance("X.509").generateCertificate(input) as X509Certificate
}

/** Starts the plug-in on the config directory `args[0]`, then applies the changes that follow, printing what each gives. */
fun main(args: Array<String>) {
    val launcher = BundleLauncher(File(args[0]))
    args.drop(1).forEach { println(launcher.apply(it)) }
}

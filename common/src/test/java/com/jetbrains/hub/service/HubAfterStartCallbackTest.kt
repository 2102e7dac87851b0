/*
 * Exercises the after-start callback through the launcher: on start it must strip both passwords
 * from service-config.properties, and later changes to the home URL or the backup folder must
 * reach the bundle's properties. Each start rewrites the config file, so bundle.product.name and
 * service.bundledin decide whether syncing happens.
 */
package com.jetbrains.hub.service

import com.jetbrains.bundle.launcher.BundleLauncher
import java.io.File
import java.util.Properties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HubAfterStartCallbackTest {
    @TempDir
    lateinit var configDirectory: File

    /**
     * A getter rather than an initializer, because the TempDir field is only set after the test
     * instance is constructed.
     */
    private val configFile get() = File(configDirectory, "service-config.properties")

    private fun start(vararg settings: String): BundleLauncher {
        configFile.writeText(settings.joinToString("\n"))
        return BundleLauncher(configDirectory)
    }

    private fun startHubInBundle() = start("bundle.product.name=Hub", "service.bundledin=true", "hub.context=/hub")

    @Test
    fun `start removes both passwords from the config file and keeps the other keys`() {
        start("bundle.product.name=Hub", "service.bundledin=true",
            "servlet.parameter.hub.admin.password=secret", "bundle.root-password=secret")
        val saved = Properties().apply { configFile.reader().use { load(it) } }
        // Exactly two keys remain: both password lines are gone and nothing is added.
        assertEquals(mapOf("bundle.product.name" to "Hub", "service.bundledin" to "true"), saved.toMap())
    }

    @Test
    fun `home URL sets the bundle's base URL`() {
        val launcher = startHubInBundle()
        assertEquals("bundle.base-url=http://localhost:8080", launcher.apply("homeUrl=http://localhost:8080/hub"))
        assertEquals("bundle.base-url=https://hub.example.com", launcher.apply("homeUrl=https://hub.example.com/hub"))
    }

    @Test
    fun `rejected home URL keeps the home URL and the base URL`() {
        val launcher = startHubInBundle()
        launcher.apply("homeUrl=http://localhost:8080/hub")
        // A rejected change rolls back, and apply returns the error message instead of the
        // property; both rejections leave the first home URL in the store and the facade.
        assertEquals("The homeUrl should end with '/hub'", launcher.apply("homeUrl=http://localhost:8080/youtrack"))
        assertEquals("The base URL should be an absolute http or https URL, not 'ftp://localhost'",
            launcher.apply("homeUrl=ftp://localhost/hub"))
        assertEquals("http://localhost:8080/hub", launcher.rootService.homeUrl)
        assertEquals("http://localhost:8080", launcher.facade.properties["bundle.base-url"])
    }

    @Test
    fun `backup folder sets the bundle's backups directory`() {
        assertEquals("bundle.backups-dir=/srv/backups", startHubInBundle().apply("backupFolder=/srv/backups"))
    }

    @Test
    fun `settings reach the bundle only from Hub in the bundle's process`() {
        // Neither Hub without service.bundledin nor a bundled-in YouTrack may write any bundle
        // property.
        listOf(arrayOf("bundle.product.name=Hub"), arrayOf("bundle.product.name=YouTrack", "service.bundledin=true")).forEach {
            val launcher = start(*it)
            launcher.apply("homeUrl=http://localhost:8080/hub")
            launcher.apply("backupFolder=/srv/backups")
            assertEquals(emptyMap<String, String>(), launcher.facade.properties)
        }
    }
}

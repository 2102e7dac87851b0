// Stand-in for the bundle's API: the bundle's properties, which Hub validates and updates.
package com.jetbrains.bundle.api.properties

interface BundlePropertiesService {
    /** Throws BundleBackendException, whose message reaches the user, when the bundle refuses [value]. */
    fun validateProperty(name: String, value: String)

    fun updateProperty(name: String, value: String)
}

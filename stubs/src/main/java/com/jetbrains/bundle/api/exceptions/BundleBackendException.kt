// Stand-in for the bundle's API: an error of the bundle, whose message reaches the user.
package com.jetbrains.bundle.api.exceptions

class BundleBackendException(message: String) : Exception(message)

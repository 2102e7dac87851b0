/*
 * Runs an action under a given thread context class loader, restoring the previous loader even
 * when the action throws.
 */
package com.jetbrains.hub.service

fun withClassLoader(classLoader: ClassLoader, action: () -> Unit) {
    val currentThread = Thread.currentThread()
    val savedClassLoader = currentThread.contextClassLoader
    currentThread.contextClassLoader = classLoader
    try {
        action()
    } finally {
        currentThread.contextClassLoader = savedClassLoader
    }
}

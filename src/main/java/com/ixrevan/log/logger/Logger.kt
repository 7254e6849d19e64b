/*
 * Declares a logging interface whose e takes a tag, a message and an optional throwable.
 */
package com.ixrevan.log.logger

/**
 * A log sink that [com.ixrevan.sns.internal.log.LoggerProvider] hands out by type.
 */
interface Logger {
    fun e(tag: String, message: String, throwable: Throwable?)
}

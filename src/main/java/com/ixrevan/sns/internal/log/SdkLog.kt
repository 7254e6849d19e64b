/*
 * Prints log lines as level/tag: message on standard output, and LogTag takes a tag from an
 * object's runtime class name.
 */
package com.ixrevan.sns.internal.log

/**
 * The SDK's log output: every logger of the SDK prints through here, to standard output.
 */
object SdkLog {
    fun v(tag: String, message: String) = println("V/$tag: $message")

    fun e(tag: String, message: String, throwable: Throwable? = null) =
        println("E/$tag: $message" + (throwable?.let { " ($it)" } ?: ""))
}

object LogTag {
    fun of(any: Any): String = any.javaClass.simpleName
}

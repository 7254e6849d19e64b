/*
 * Maps a LoggerType to a Logger whose e calls go to SdkLog.e with the type's name before the tag,
 * so KIBANA and tag Foo print as E/KIBANA/Foo.
 */
package com.ixrevan.sns.internal.log

import com.ixrevan.log.logger.Logger

enum class LoggerType {
    KIBANA,
}

/**
 * Hands out the logger of a type. No remote sink is part of this layer, so each type prints through
 * [SdkLog] under its own name.
 */
object LoggerProvider {
    /**
     * Builds a new object on each call; nothing is cached.
     */
    fun get(type: LoggerType): Logger = object : Logger {
        override fun e(tag: String, message: String, throwable: Throwable?) =
            SdkLog.e("$type/$tag", message, throwable)
    }
}

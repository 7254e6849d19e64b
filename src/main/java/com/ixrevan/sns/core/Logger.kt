/*
 * Gives SDK code one debug and one error call, forwarded to SdkLog's v and e.
 */
package com.ixrevan.sns.core

import com.ixrevan.sns.internal.log.SdkLog

object Logger {
    fun debug(tag: String, message: String) = SdkLog.v(tag, message)

    fun error(tag: String, message: String) = SdkLog.e(tag, message)
}

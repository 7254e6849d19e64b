/*
 * Holds one process-wide debug flag; Volatile makes a write visible to every thread.
 */
package com.ixrevan.sns.internal.core.common

object DebugSettings {
    @Volatile
    var debug: Boolean = false

    fun isDebug(): Boolean = debug
}

/*
 * Keeps one in-memory flag, false at start, recording that the write-settings request was refused.
 * Once set it stays true, and it is lost with the instance.
 */
package com.ixrevan.sns.internal.features.data.repository.settings

/**
 * Settings kept for the SDK session.
 */
class SettingsRepository {
    @Volatile
    private var writeSystemSettingsRefused = false

    fun isWriteSystemSettingsRefused(): Boolean = writeSystemSettingsRefused

    suspend fun setWriteSystemSettingsRefused() {
        writeSystemSettingsRefused = true
    }
}

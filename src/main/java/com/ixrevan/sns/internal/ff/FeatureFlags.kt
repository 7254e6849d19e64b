/*
 * Keeps one flag map, which update swaps whole, and hands out Flag handles that look their name up
 * at each isEnabled call, so a handle made earlier still sees later updates.
 */
package com.ixrevan.sns.internal.ff

/**
 * The feature flags of the last loaded config; a flag the config lacks is off.
 */
object FeatureFlags {
    @Volatile
    private var flags: Map<String, Boolean> = emptyMap()

    fun update(flags: Map<String, Boolean>?) {
        // A null map turns every flag off.
        this.flags = flags.orEmpty()
    }

    fun writeSystemSettingsCheck() = Flag("writeSystemSettingsCheck")

    fun customCameraSession() = Flag("customCameraSession")

    class Flag(private val name: String) {
        fun isEnabled(): Boolean = flags[name] == true
    }
}

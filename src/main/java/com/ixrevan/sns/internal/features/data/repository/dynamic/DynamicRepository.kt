/*
 * Wraps two DataKeepers, one for the config and one for the strings, both built with the given
 * scope and dispatcher and fetching through the API.
 */
package com.ixrevan.sns.internal.features.data.repository.dynamic

import com.ixrevan.sns.internal.features.data.model.common.Config
import com.ixrevan.sns.internal.features.data.remote.SNSApi
import com.ixrevan.sns.internal.ff.FeatureFlags
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * The config and strings of the SDK session, each fetched once and then served from its cache.
 */
class DynamicRepository(
    scope: CoroutineScope,
    dispatcher: CoroutineDispatcher,
    api: SNSApi,
) {
    /**
     * Each config fetch also pushes its feature flags into the global FeatureFlags, so the flags
     * change whenever the config is fetched. The fetcher ignores both of its arguments.
     */
    private val config = DataKeeper<Config>(
        scope = scope,
        dispatcher = dispatcher,
        fetcher = { _, _ -> api.getConfig().also { FeatureFlags.update(it.featureFlags) } },
        name = "config",
    )
    private val strings = DataKeeper<Map<String, String>>(scope, dispatcher, { _, _ -> api.getStrings() }, "strings")

    /**
     * Gives the caller a DataState to inspect, while getStrings returns the map itself.
     */
    suspend fun getConfig(): DataState<Config> = config.getAsResult(forceRefresh = false)

    /** The config loaded so far, without fetching. */
    fun cachedConfig(): Config? = config.state.value.valueOrNull()

    suspend fun getStrings(): Map<String, String> = strings.getOrThrow(forceRefresh = false)
}

/*
 * Keeps one cached value as a DataState in a StateFlow and fills it by running the fetcher in a
 * coroutine on the given scope and dispatcher. Readers take the cached state or call refresh,
 * which starts at most one update job at a time under the mutex and lets overlapping callers join
 * that job. The job gives the fetcher the last value and keeps it in the error state on failure,
 * while update and clear overwrite the state directly.
 */
package com.ixrevan.sns.internal.features.data.repository.dynamic

import com.ixrevan.sns.core.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Utility class that manages [DataState]
 */
internal class DataKeeper<T>(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val fetcher: suspend (param: Any?, lastValueOrNull: T?) -> T,
    private val name: String,
) {

    private var updateJob: Job? = null
    private val mutex = Mutex()

    private val mutableState = MutableStateFlow<DataState<T>>(DataState.Empty())
    val state: StateFlow<DataState<T>> = mutableState

    suspend fun refreshIfEmpty() {
        if (!mutableState.value.isFresh()) {
            Logger.debug(name, "DataKeeper $name refreshIfEmpty, refreshing")
            refresh()
        } else {
            Logger.debug(name, "DataKeeper $name refreshIfEmpty, no need to refresh")
        }
    }

    suspend fun refresh(param: Any? = null) {
        mutex.withLock {
            // The condition is true only when no job exists or the previous one has completed, so
            // a caller arriving mid-fetch joins the running job and its param is not used.
            if (updateJob?.isActive != true && updateJob?.isCompleted != false) {
                Logger.debug(name, "DataKeeper $name Updating ...")
                updateJob = launchUpdate(param)
            } else {
                Logger.debug(name, "DataKeeper $name refresh: waiting for existing update job to finish")
            }
        }
        // Wait outside the lock so other callers can attach to the same job
        updateJob?.join()
    }

    fun update(value: T) {
        Logger.debug(name, "DataKeeper $name Update")
        mutableState.value = DataState.success(value)
    }

    suspend fun getOrThrow(forceRefresh: Boolean, param: Any? = null): T {
        if (!forceRefresh) {
            // Any value the state yields is returned here without the isFresh check that
            // getAsResult applies.
            val value = mutableState.value.valueOrNull()
            if (value != null) {
                return value
            }
        }
        Logger.debug(name, "DataKeeper $name getOrThrow, need to refresh, force=$forceRefresh")
        refresh(param)
        // After the join the state already holds the fetch outcome, so first returns it at once.
        return mutableState.first().getOrThrow()
    }

    suspend fun getAsResult(forceRefresh: Boolean, param: Any? = null): DataState<T> {
        if (!forceRefresh) {
            val value = mutableState.value
            if (value.isFresh()) {
                return value
            }
        }
        Logger.debug(name, "DataKeeper $name getAsResult, need to refresh, force=$forceRefresh")
        refresh(param)
        return mutableState.first()
    }

    fun launchUpdate(param: Any?): Job = scope.launch(dispatcher) {
        // Read before fetching so a failed fetch can keep the previous value.
        val lastValue: T? = mutableState.value.valueOrNull()
        try {
            mutableState.value = DataState.success(fetcher(param, lastValue))
            Logger.debug(name, "DataKeeper $name Updated")
        } catch (e: Throwable) {
            Logger.error(name, "DataKeeper $name Updating failed: ${e.message}")
            mutableState.value = DataState.error(lastValue, e)
        }
    }

    fun clear() {
        Logger.debug(name, "DataKeeper $name Cleared")
        mutableState.value = DataState.Empty()
    }
}

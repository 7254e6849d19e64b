/*
 * Gives every screen's view model a lazily loaded state flow and a buffered channel of one-off
 * events. The first collector of state fetches the config, then the strings, and passes the
 * strings to the subclass's load. Any failure in that chain becomes a ShowError event through
 * onHandleError, and state stays at its last value. Errors, toasts and finishes all go through
 * fireEvent, so a screen receives them in the order they were fired.
 */
package com.ixrevan.sns.core.presentation.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixrevan.sns.internal.core.common.CompletionResult
import com.ixrevan.sns.internal.features.data.model.common.ErrorState
import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository
import com.ixrevan.sns.internal.features.data.repository.dynamic.DynamicRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Base of the SDK's screens: a view state [S] loaded from the config and strings, and one-off
 * [events] for the screen.
 */
abstract class BaseViewModel<S : BaseViewModel.ViewState, E : BaseViewModel.Event>(
    commonRepository: CommonRepository,
    private val dynamicRepository: DynamicRepository,
) : ViewModel() {

    open class ViewState

    interface Event

    data class Params(val dynamicStrings: Map<String, String>?)

    data class ShowToast(val message: String) : Event

    data class ShowPermissionDialog(
        val message: String?,
        val positiveButton: String?,
        val negativeButton: String?,
    ) : Event

    data class Finish(val result: CompletionResult) : Event

    data class ShowError(val error: ErrorState) : Event

    /** Buffered, so an event fired before the screen collects is kept. */
    private val eventChannel = Channel<Event>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each event to only one collector; if several collect, they split the
     * events between them.
     */
    val events: Flow<Event> = eventChannel.receiveAsFlow()

    /**
     * Null until loaded. The first collector starts the load of the config and strings, then the
     * screen's own [load].
     */
    val state: StateFlow<S?> = flow {
        // This call is made only for its effect before load runs. Its DataState result is not
        // checked here.
        dynamicRepository.getConfig()
        // If getStrings throws, the catch below turns the error into a ShowError of type
        // TYPE_UNKNOWN, and load never runs.
        emitAll(load(Params(getStrings())))
    }
        .catch { e -> throwError(e, "TYPE_UNKNOWN") }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /**
     * The default emits nothing, so state stays null for a screen that does not override load.
     */
    open fun load(params: Params): Flow<S> = emptyFlow()

    open fun onEvent(event: E) {}

    fun fireEvent(event: Event) {
        // The result of trySend is ignored, so an event sent while the buffer is full is lost
        // without notice.
        eventChannel.trySend(event)
    }

    suspend fun getStrings(): Map<String, String> = dynamicRepository.getStrings()

    /**
     * Reads the whole strings map on each call and returns null for a key the map lacks.
     */
    suspend fun getString(key: String): String? = getStrings()[key]

    fun throwError(error: Throwable, type: String) {
        // Routes the error through onHandleError, so a subclass override sees it before, or
        // instead of, the default ShowError.
        onHandleError(ErrorState(error, type))
    }

    /**
     * Override this to handle an error without showing it; the default only queues ShowError.
     */
    open fun onHandleError(error: ErrorState) {
        fireEvent(ShowError(error))
    }

    fun finish(result: CompletionResult) {
        // This only queues a Finish event; it neither clears state nor cancels work.
        fireEvent(Finish(result))
    }

    /** Waits in the caller's coroutine, so cancelling it cancels the finish. */
    suspend fun finish(result: CompletionResult, delay: Long) {
        kotlinx.coroutines.delay(delay)
        finish(result)
    }
}

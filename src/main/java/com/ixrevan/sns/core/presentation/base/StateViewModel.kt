/*
 * Narrows BaseViewModel to screens whose state comes from createViewStateFlow and whose input
 * arrives as ViewIntent objects through onViewIntent. load wraps the Params in Arguments and
 * passes them on, so the strings the base class loaded reach createViewStateFlow. progress is a
 * separate boolean flow that starts false and that showProgress sets.
 */
package com.ixrevan.sns.core.presentation.base

import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository
import com.ixrevan.sns.internal.features.data.repository.dynamic.DynamicRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A screen driven by view intents, with a view-state flow and a progress indicator.
 */
abstract class StateViewModel(
    commonRepository: CommonRepository,
    dynamicRepository: DynamicRepository,
) : BaseViewModel<StateViewModel.ViewState, BaseViewModel.Event>(commonRepository, dynamicRepository) {

    abstract class ViewState : BaseViewModel.ViewState() {
        abstract class Content : ViewState()
    }

    interface ViewIntent

    data class Arguments(val params: Params)

    private val progressFlow = MutableStateFlow(false)
    val progress: StateFlow<Boolean> = progressFlow

    fun showProgress(show: Boolean) {
        progressFlow.value = show
    }

    abstract fun createViewStateFlow(arguments: Arguments): Flow<ViewState>

    abstract fun onViewIntent(intent: ViewIntent)

    override fun load(params: Params): Flow<ViewState> = createViewStateFlow(Arguments(params))
}

/*
 * Runs an exit survey screen where the user ticks options and then either continues or skips.
 * load() reads the option ids, builds one form section whose labels come from dynamic strings, and
 * publishes a Showing state. Form callbacks add or remove ids in a selection set kept in
 * SavedStateHandle, and each change recomputes whether the continue button is enabled. Continue
 * shows a Success state and finishes with a delay. Skip finishes at once.
 */
package com.ixrevan.sns.internal.features.presentation.exitsurvey

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.ixrevan.sns.core.presentation.base.BaseViewModel
import com.ixrevan.sns.internal.core.common.CompletionResult.CloseResult
import com.ixrevan.sns.internal.core.presentation.form.FormHandler
import com.ixrevan.sns.internal.core.presentation.form.FormHandler.FormState
import com.ixrevan.sns.internal.core.presentation.form.FormProvider
import com.ixrevan.sns.internal.core.presentation.form.model.FormItem
import com.ixrevan.sns.internal.core.presentation.screen.base.SavedStateDelegate
import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository
import com.ixrevan.sns.internal.features.data.repository.dynamic.DynamicRepository
import com.ixrevan.sns.internal.features.domain.ExitSurveyOptions
import com.ixrevan.sns.internal.log.LogTag
import com.ixrevan.sns.internal.log.SdkLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * Acts as both the screen's view model and the form's FormHandler, so the form reads and writes
 * the same selection set that drives the button state.
 */
class ExitSurveyViewModel(
    savedStateHandle: SavedStateHandle,
    commonRepository: CommonRepository,
    dynamicRepository: DynamicRepository,
    private val optionsProvider: ExitSurveyOptions,
) : BaseViewModel<ExitSurveyViewModel.State, ExitSurveyViewModel.Event>(
    commonRepository,
    dynamicRepository,
), FormHandler {

    /**
     * UI state of the exit survey screen.
     */
    sealed class State : ViewState() {

        object Idle : State()

        data class Showing(
            val continueText: String?,
            val skipText: String?,
            val buttonEnabled: Boolean,
        ) : State()

        data class Success(
            val successText: String?,
            val selectedOptions: Set<String>,
        ) : State()
    }

    /**
     * User actions on the exit survey screen.
     */
    sealed interface Event : BaseViewModel.Event {

        object ContinueClick : Event

        object SkipClick : Event
    }

    /**
     * Holds the ids of the checked options and stores them in SavedStateHandle under KEY_OPTIONS,
     * so a restored screen keeps its previous ticks.
     */
    private val selectedOptionsState = SavedStateDelegate(
        savedStateHandle = savedStateHandle,
        key = "KEY_OPTIONS",
        initialState = mutableSetOf<String>(),
    )

    private val selectedOptions by selectedOptionsState

    private val formProvider = object : FormProvider {
        override fun valueFor(section: String, id: String): String? {
            // Each checkbox reads "true" or "false" depending on whether its id is in the
            // selection. The section argument is not used.
            return selectedOptions.contains(id).toString()
        }
    }

    override fun getFormProvider(): FormProvider {
        return formProvider
    }

    private val formStateFlow = MutableStateFlow(FormState())
    override fun getFormState(): StateFlow<FormState> {
        return formStateFlow
    }

    private val stateFlow = MutableStateFlow<State>(State.Idle)

    private var job: Job? = null

    override fun onValueChanged(field: FormItem, newValue: String?) {
        // Items without an id are ignored, and a null value changes nothing.
        val option = field.item.id ?: return
        if (newValue != null) {
            // String.toBoolean() is true only for "true", ignoring case, so any other text
            // unchecks the option.
            val newChecked = newValue.toBoolean()
            if (newChecked) {
                selectedOptions.add(option)
            } else {
                selectedOptions.remove(option)
            }
            // Only the showing state carries the button state
            val newState = (stateFlow.value as? State.Showing)
                ?.copy(buttonEnabled = selectedOptions.isNotEmpty())
                ?: return
            // This line is reached only in the Showing state. Earlier changes still update the set
            // but emit no new state.
            SdkLog.v("ExitSurvey", "Updated selected options: ${selectedOptions.joinToString()}")
            stateFlow.update { newState }
        }
    }

    /**
     * When there are no options, an error is reported and an empty flow is returned, so no state
     * is ever shown. Otherwise the same stateFlow is returned.
     */
    override fun load(params: Params): Flow<State> {
        val options = optionsProvider.options()
        if (options.isEmpty()) {
            val e = IllegalArgumentException("Exit Survey is enabled but doesn't have any options.")
            SdkLog.e(LogTag.of(this), e.message.orEmpty(), e)
            throwError(e, "TYPE_UNKNOWN")
            return emptyFlow()
        } else {
            SdkLog.v("ExitSurvey", "Loaded options: ${options.joinToString()}")
        }
        formStateFlow.update {
            val title: String? = params.dynamicStrings?.get("sns_exit_survey_title")
            FormState(
                sections = listOf(
                    optionsProvider.build(
                        title = title,
                        options = options.mapNotNull { option ->
                            params.dynamicStrings?.get("sns_exit_survey_option_$option")?.let { option to it }
                        }
                    )
                )
            )
        }
        stateFlow.update {
            SdkLog.v("ExitSurvey", "Initial state, selected options: ${selectedOptions.joinToString()}")
            State.Showing(
                continueText = params.dynamicStrings?.get("sns_exit_survey_action_continue"),
                skipText = params.dynamicStrings?.get("sns_exit_survey_action_skip"),
                buttonEnabled = selectedOptions.isNotEmpty(),
            )
        }
        return stateFlow
    }

    override fun onEvent(event: Event) {
        when (event) {
            Event.ContinueClick -> onContinueClicked()
            Event.SkipClick -> onSkipClicked()
        }
    }

    private fun onContinueClicked() {
        SdkLog.v("ExitSurvey", "Clicked continue, selected options: ${selectedOptions.joinToString()}")
        // Cancelling the previous job keeps repeated taps from stacking several success-and-finish
        // sequences.
        job?.cancel()
        job = viewModelScope.launch {
            stateFlow.update {
                State.Success(
                    successText = getString("sns_exit_survey_thanks"),
                    selectedOptions = selectedOptions,
                )
            }
            // TimeUnit.SECONDS.toMillis(2) gives 2000, the delay in milliseconds passed to finish
            // while the thank-you text is shown.
            finish(
                result = CloseResult(),
                delay = TimeUnit.SECONDS.toMillis(2),
            )
        }
    }

    private fun onSkipClicked() {
        SdkLog.v("ExitSurvey", "Clicked skip…")
        // This path closes without emitting a Success state, and the selection is not reported.
        finish(CloseResult())
    }
}

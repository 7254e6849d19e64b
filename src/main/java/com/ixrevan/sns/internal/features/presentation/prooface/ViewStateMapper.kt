/*
 * Maps each session state to a view state and picks a hint text by key from the strings map; a
 * missing key gives a null text, not an error. Initializing and setup both show the initializing
 * hint, capturing shows the hint for its step, and processing shows the processing hint with no
 * image.
 */
package com.ixrevan.sns.internal.features.presentation.prooface

import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel.ViewState
import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel.WriteSettingsDialog
import com.ixrevan.sns.internal.features.presentation.prooface.session.CapturingState
import com.ixrevan.sns.internal.features.presentation.prooface.session.Initializing
import com.ixrevan.sns.internal.features.presentation.prooface.session.LivenessSessionState
import com.ixrevan.sns.internal.features.presentation.prooface.session.LivenessStatus.Step
import com.ixrevan.sns.internal.features.presentation.prooface.session.ProcessingState
import com.ixrevan.sns.internal.features.presentation.prooface.session.SetupState

/**
 * Turns the session's states into the screen's view states, with texts from [strings].
 */
class ViewStateMapper(private val strings: Map<String, String>) {

    fun initialState(): ViewState = inProgress(Step.INITIALIZING)

    fun map(state: LivenessSessionState): ViewState = when (state) {
        Initializing, is SetupState -> initialState()
        is CapturingState -> inProgress(state.status.step)
        ProcessingState -> ViewState.Processing(strings["sns_prooface_hint_processing"], blurredImage = null)
    }

    /**
     * Builds the write-settings dialog's four texts from their keys; each text is null if its key
     * is missing.
     */
    fun writeSettingsDialog() = WriteSettingsDialog(
        message = strings["sns_alert_writeSystemSettings"],
        buttonPositive = strings["sns_alert_action_settings"],
        buttonNegative = strings["sns_alert_action_cancel"],
        buttonNeutral = strings["sns_alert_action_dontAskAgain"],
    )

    private fun inProgress(step: Step): ViewState {
        // This when is exhaustive over Step, so adding a step will not compile until it has a key
        // here.
        val key = when (step) {
            Step.INITIALIZING -> "sns_prooface_hint_initializing"
            Step.MOVE_CLOSER -> "sns_prooface_hint_moveCloser"
            Step.FACE_NOT_FOUND -> "sns_prooface_hint_faceNotFound"
        }
        return ViewState.InProgress(strings[key], step)
    }
}

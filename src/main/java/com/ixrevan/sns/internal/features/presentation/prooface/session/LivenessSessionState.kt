/*
 * Defines the states a liveness session passes through: Initializing, a SetupState camera choice,
 * CapturingState with its step, then ProcessingState. It also defines the terminal outcomes its
 * result can take. Only Completed is nested in TerminalState; the failures implement it from
 * outside.
 */
package com.ixrevan.sns.internal.features.presentation.prooface.session

import com.ixrevan.sns.internal.features.data.model.prooface.LivenessResponse

/** The states of a running [LivenessSession]. */
sealed interface LivenessSessionState

data object Initializing : LivenessSessionState

sealed interface SetupState : LivenessSessionState {
    /** The camera the session waits for, before capturing. */
    sealed interface Camera : SetupState {
        data class CustomExposure(val exposure: Float) : Camera

        data object DefaultExposure : Camera
    }
}

data class CapturingState(val status: LivenessStatus) : LivenessSessionState

/** The frames are taken and sent for the check. */
data object ProcessingState : LivenessSessionState

/** How a session ended. */
sealed interface TerminalState {
    data class Completed(val response: LivenessResponse) : TerminalState
}

/** The check could not be sent or answered. */
data class NetworkFailure(val description: String?) : TerminalState

/** The backend refused to start the check. */
data object InitFailure : TerminalState

/** The backend could not be reached to start the check. */
data object ConnectionFailure : TerminalState

data class LivenessStatus(val step: Step) {
    /**
     * During capture the session moves only between MOVE_CLOSER and FACE_NOT_FOUND, any number of
     * times; INITIALIZING is shown only before capturing.
     */
    enum class Step {
        INITIALIZING,
        MOVE_CLOSER,
        FACE_NOT_FOUND,
    }
}

fun interface SessionErrorListener {
    fun onError(error: Throwable)
}

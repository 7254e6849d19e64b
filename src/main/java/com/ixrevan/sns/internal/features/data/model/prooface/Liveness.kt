/*
 * Models a liveness check's data: the reasons a check can end, the backend's verdict, and the
 * responses that start a check and return its result. Error and NetworkError carry their cause.
 */
package com.ixrevan.sns.internal.features.data.model.prooface

sealed class LivenessFinishReason {
    data object Approved : LivenessFinishReason()
    data object Rejected : LivenessFinishReason()
    data object Cancelled : LivenessFinishReason()
    data object Aborted : LivenessFinishReason()
    data object NotApproved : LivenessFinishReason()
    data class Error(val error: Throwable) : LivenessFinishReason()
    data class NetworkError(val error: Throwable) : LivenessFinishReason()
}

/** The backend's verdict; [answer] is an [com.ixrevan.sns.internal.features.data.model.common.AnswerType] value. */
data class LivenessResult(val isFinal: Boolean, val answer: String?)

/** `POST liveness`: the new check's id, and the exposure the camera must use, if any. */
data class LivenessInit(val id: String, val exposure: Float?)

/** `POST liveness/{id}/check`. */
data class LivenessResponse(val result: LivenessResult)

/*
 * Models how a screen ends its flow: a CloseResult, or a FinishReason that either completed or was
 * cancelled.
 */
package com.ixrevan.sns.internal.core.common

/**
 * How a screen ends the SDK flow it belongs to.
 */
sealed interface CompletionResult {
    /** Closes the SDK. */
    class CloseResult : CompletionResult
}

sealed class FinishReason : CompletionResult {
    class Completed : FinishReason()

    data object Cancelled : FinishReason()
}

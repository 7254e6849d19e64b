/*
 * Holds small shared models: the answer colours, the document type, the error wrapper screens
 * report, and the Config and Applicant bodies Gson fills from the backend.
 */
package com.ixrevan.sns.internal.features.data.model.common

enum class AnswerType(val value: String) {
    Green("GREEN"),
    Red("RED"),
}

data class DocumentType(val value: String)

/**
 * An error that a screen reports, with the type of the step it happened in.
 */
data class ErrorState(val error: Throwable, val type: String)

/** The SDK configuration, `GET config`. A flag the map lacks is off. */
data class Config(
    val featureFlags: Map<String, Boolean>?,
    val exitSurveyOptions: List<String>?,
)

/** `GET applicant`. */
data class Applicant(val selfieSubmitted: Boolean)

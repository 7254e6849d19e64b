/*
 * Defines the SDK's exception family; Network passes its description on as the message.
 */
package com.ixrevan.sns.core.data.model

sealed class SNSException(message: String?) : Exception(message) {
    class Network(val description: String?) : SNSException(description)
}

/*
 * Passes applicant reads straight to the API with no caching, so every call reaches the backend.
 */
package com.ixrevan.sns.internal.features.data.repository.common

import com.ixrevan.sns.internal.features.data.model.common.Applicant
import com.ixrevan.sns.internal.features.data.remote.SNSApi

class CommonRepository(private val api: SNSApi) {
    suspend fun getApplicant(): Applicant = api.getApplicant()
}

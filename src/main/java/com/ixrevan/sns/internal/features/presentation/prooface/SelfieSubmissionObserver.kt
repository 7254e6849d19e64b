/*
 * Waits for the backend to mark the applicant's selfie as submitted, by polling the applicant.
 */
package com.ixrevan.sns.internal.features.presentation.prooface

import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository
import com.ixrevan.sns.internal.features.presentation.prooface.utils.proofaceLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

class SelfieSubmissionObserver(private val commonRepository: CommonRepository) {

    /**
     * Polls the applicant every second and returns once its selfie is submitted; a failed poll is
     * tried again on the next tick.
     */
    suspend fun awaitSelfieSubmitted() {
        // This loop never returns while the flag stays false; the caller must cancel it to stop
        // polling.
        while (true) {
            try {
                if (commonRepository.getApplicant().selfieSubmitted) return
            } catch (e: Exception) {
                // The API call and delay signal cancellation with CancellationException.
                // Rethrowing it is what lets a cancelled caller stop this loop instead of polling
                // on.
                if (e is CancellationException) throw e
                proofaceLog("SelfieSubmissionObserver: poll failed: ${e.message}")
            }
            delay(1000)
        }
    }
}

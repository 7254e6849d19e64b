/*
 * Sets the presenter's NFC hint text according to whether a scan is under way, and clears the
 * extra hint only while searching.
 */
package com.ixrevan.sns.internal.features.presentation.preview.ekyc.eid.main

import kotlinx.coroutines.CoroutineScope

class NfcScanHintLambda(private val isScanning: Boolean, private val presenter: EidMainViewModel) {

    suspend operator fun invoke(scope: CoroutineScope) {
        if (isScanning) {
            presenter.hintState.value = presenter.getString("sns_eid_nfcScan_hint_scanning")
        } else {
            presenter.hintState.value = presenter.getString("sns_eid_nfcScan_hint_searching")
            // The scanning branch leaves extraHintState as it was.
            presenter.extraHintState.value = null
        }
    }
}

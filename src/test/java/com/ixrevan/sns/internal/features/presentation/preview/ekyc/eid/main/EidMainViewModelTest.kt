/*
 * Checks that EidMainViewModel's hint text follows the NFC scanning flag. The caller sets the
 * extra hint directly through its state. Starting a scan leaves that extra hint as it is, and
 * stopping a scan clears it.
 */
package com.ixrevan.sns.internal.features.presentation.preview.ekyc.eid.main

import com.ixrevan.sns.await
import com.ixrevan.sns.backend
import com.ixrevan.sns.internal.core.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class EidMainViewModelTest {

    @Test
    fun `the hint follows the NFC reader, and only searching clears the extra hint`() = runBlocking<Unit> {
        backend().use { server ->
            val eid = ServiceLocator(server.url).eidMainViewModel()
            eid.extraHintState.value = "Keep the card still"
            eid.onNfcScanningChanged(isScanning = true)
            eid.hintState.await { it == "Reading your ID card, don't move it" }
            // Starting a scan leaves the caller's extra hint untouched.
            assertEquals("Keep the card still", eid.extraHintState.value)
            eid.onNfcScanningChanged(isScanning = false)
            eid.hintState.await { it == "Hold your ID card against the back of your phone" }
            // isScanning = false sets the extra hint back to null.
            assertEquals(null, eid.extraHintState.value)
        }
    }
}

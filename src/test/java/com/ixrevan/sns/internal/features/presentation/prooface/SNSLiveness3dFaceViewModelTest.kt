/*
 * Exercises SNSLiveness3dFaceViewModel through its intents against BackendStub. It covers the
 * permission checks, the camera and preview start, and camera frames fed to analyzeImage. It
 * checks how backend answers and session states map to finish results and camera states. It also
 * covers the permission dialogs, every cancel path, and how errors are reported with the document
 * type. passPreconditions and finishResult wrap the common waits, and Frame records whether the
 * view model released each frame it was given.
 */
package com.ixrevan.sns.internal.features.presentation.prooface

import android.graphics.RectF
import androidx.camera.core.ImageProxy
import com.ixrevan.sns.await
import com.ixrevan.sns.backend
import com.ixrevan.sns.core.presentation.base.BaseViewModel
import com.ixrevan.sns.example.sendUntil
import com.ixrevan.sns.internal.core.ServiceLocator
import com.ixrevan.sns.internal.core.common.FinishReason
import com.ixrevan.sns.internal.core.presentation.camera.CameraExposure
import com.ixrevan.sns.internal.features.data.model.common.DocumentType
import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel.CameraState
import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel.Intent
import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel.PermissionsStatus
import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel.RuntimePermissionStatus
import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel.ViewState
import com.ixrevan.sns.internal.features.presentation.prooface.session.CapturingState
import com.ixrevan.sns.internal.features.presentation.prooface.session.Initializing
import com.ixrevan.sns.internal.features.presentation.prooface.session.LivenessStatus
import com.ixrevan.sns.internal.features.presentation.prooface.session.LivenessStatus.Step
import com.ixrevan.sns.internal.features.presentation.prooface.session.ProcessingState
import com.ixrevan.sns.internal.features.presentation.prooface.session.SetupState
import com.ixrevan.sns.nextEvent
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SNSLiveness3dFaceViewModelTest {

    /**
     * This type comes back as the error type of every ShowError event, as the last test checks.
     */
    private val documentType = DocumentType("SELFIE")
    /**
     * Write-settings allowed and the camera enabled, so no dialog should appear.
     */
    private val allowed = PermissionsStatus(writeSystemSettingsAllowed = true, camera = RuntimePermissionStatus.ENABLED)

    /**
     * Marked released once close is called; the tests require every frame passed to analyzeImage
     * to be closed, with or without a face box.
     */
    private class Frame : ImageProxy {
        var closed = false
        override fun close() {
            closed = true
        }
    }

    /**
     * Waits for the PermissionsCheck state, then hands the status to sendUntil with the condition
     * that the state has left PermissionsCheck, all within five seconds.
     */
    private suspend fun SNSLiveness3dFaceViewModel.passPreconditions(status: PermissionsStatus = allowed) {
        state.await { it == ViewState.DialogState.PermissionsCheck }
        withTimeout(5_000) {
            sendUntil(Intent.OnPermissionsStatusGathered(status)) { it != ViewState.DialogState.PermissionsCheck }
        }
    }

    /**
     * Casting fails with ClassCastException when the next event is anything but Finish, which
     * fails the test.
     */
    private suspend fun finishResult(viewModel: BaseViewModel<*, *>) =
        (viewModel.nextEvent() as BaseViewModel.Finish).result

    @Test
    fun `a whole check runs from the permissions to Completed`() = runBlocking<Unit> {
        backend().use { server ->
            val liveness = ServiceLocator(server.url).livenessViewModel(documentType)
            liveness.passPreconditions()
            liveness.onViewIntent(Intent.OnUiStarted)
            // The camera must turn to Custom with exposure 0.5 before OnCameraReady is sent.
            liveness.cameraState.await { it == CameraState.Enabled.Custom(0.5f) }
            liveness.onViewIntent(Intent.OnCameraReady(CameraExposure()))
            withTimeout(5_000) {
                // OnPreviewReady goes through sendUntil until the session reports the MOVE_CLOSER
                // step.
                liveness.sendUntil(Intent.OnPreviewReady) { (it as? ViewState.InProgress)?.status == Step.MOVE_CLOSER }
            }

            val noFace = Frame()
            // A null face box: the frame must still be closed, and the step turns to
            // FACE_NOT_FOUND.
            liveness.analyzeImage(noFace, null, 0f)
            assertTrue(noFace.closed)
            liveness.state.await { (it as? ViewState.InProgress)?.status == Step.FACE_NOT_FOUND }
            // Square boxes of side 100, 110 and 121 have areas 10000, 12100 and 14641, a
            // largest-to-smallest ratio of 1.4641. By the stub's 1.2 rule, such boxes give GREEN,
            // and the check ends Completed.
            val frames = listOf(100f, 110f, 121f).map { side -> Frame().also { liveness.analyzeImage(it, RectF(0f, 0f, side, side), 0f) } }
            assertTrue(frames.all { it.closed })
            // After the frames the screen must reach Processing before the Finish event.
            liveness.state.await { it is ViewState.Processing }
            assertTrue(finishResult(liveness) is FinishReason.Completed)
        }
    }

    @Test
    fun `answers and session states map to their finish and camera state`() = runBlocking<Unit> {
        backend().use { server ->
            val locator = ServiceLocator(server.url)
            // Each case holds isFinal, the answer and the expected finish class. GREEN completes
            // even when not final, and RED completes only when final. A missing answer cancels
            // even when final.
            val cases = listOf(
                Triple(false, "GREEN", FinishReason.Completed::class),
                Triple(true, "RED", FinishReason.Completed::class),
                Triple(false, "RED", FinishReason.Cancelled::class),
                Triple(true, null, FinishReason.Cancelled::class),
            )
            for ((isFinal, answer, expected) in cases) {
                // A fresh view model per case, so each one handles exactly one answer.
                val liveness = locator.livenessViewModel(documentType)
                liveness.SessionFinishHandler().handleAnswer(isFinal, answer)
                // The message names the failing case, for example "false RED".
                assertEquals("$isFinal $answer", expected, finishResult(liveness)::class)
            }
            val liveness = locator.livenessViewModel(documentType)
            // The camera is off while initializing and processing. A custom exposure such as 0.3
            // is passed through. A default exposure and the capturing state both leave the
            // exposure Unspecified.
            assertEquals(CameraState.Disabled, liveness.requiredCameraState(Initializing))
            assertEquals(CameraState.Enabled.Custom(0.3f), liveness.requiredCameraState(SetupState.Camera.CustomExposure(0.3f)))
            assertEquals(CameraState.Enabled.Unspecified, liveness.requiredCameraState(SetupState.Camera.DefaultExposure))
            assertEquals(CameraState.Enabled.Unspecified, liveness.requiredCameraState(CapturingState(LivenessStatus(Step.MOVE_CLOSER))))
            assertEquals(CameraState.Disabled, liveness.requiredCameraState(ProcessingState))
        }
    }

    @Test
    fun `the camera permission and write-settings dialogs hold the check, and a refusal is remembered`() = runBlocking<Unit> {
        backend().use { server ->
            val locator = ServiceLocator(server.url)
            val liveness = locator.livenessViewModel(documentType)
            // Write-settings refused and the camera disabled: the camera dialog must come first.
            liveness.passPreconditions(PermissionsStatus(false, RuntimePermissionStatus.DISABLED))
            liveness.state.await { it == ViewState.DialogState.CameraPermissionsDialog }
            // Granting the camera moves on to the write-settings dialog.
            liveness.onViewIntent(Intent.OnCameraPermissionsUpdated(true))
            val dialog = liveness.state.await { it is ViewState.DialogState.WriteSystemSettingsDialog }
            // The neutral button holds the "Don't ask again" label.
            assertEquals("Don't ask again", (dialog as ViewState.DialogState.WriteSystemSettingsDialog).warningDialog.buttonNeutral)
            liveness.onViewIntent(Intent.OnWriteSystemSettingsRefused)
            // The refusal followed by closing the dialog lets the check go on, and the screen
            // turns Empty.
            liveness.onViewIntent(Intent.OnWriteSystemSettingsPermissionDialogClosed)
            liveness.state.await { it == ViewState.Empty }

            val next = locator.livenessViewModel(documentType)
            // Write-settings is still not allowed here. Yet this second view model on the same
            // locator goes straight to Empty, so the earlier refusal is remembered.
            next.passPreconditions(allowed.copy(writeSystemSettingsAllowed = false))
            next.state.await { it == ViewState.Empty }
        }
    }

    @Test
    fun `stop clears the screen, back, denials and the dialog cancel finish Cancelled, a submitted selfie Completed`() = runBlocking<Unit> {
        backend().use { server ->
            val locator = ServiceLocator(server.url)
            val liveness = locator.livenessViewModel(documentType)
            liveness.passPreconditions()
            liveness.onViewIntent(Intent.OnUiStarted)
            liveness.state.await { it is ViewState.InProgress }
            // Stopping the UI both clears the screen to Empty and turns the camera off.
            liveness.onViewIntent(Intent.OnUiStopped)
            liveness.state.await { it == ViewState.Empty }
            liveness.cameraState.await { it == CameraState.Disabled }
            // Back after a stop still finishes Cancelled.
            liveness.onViewIntent(Intent.OnBackClicked)
            assertEquals(FinishReason.Cancelled, finishResult(liveness))

            val denied = locator.livenessViewModel(documentType)
            // A denial that is not permanent cancels at once.
            denied.onViewIntent(Intent.OnCameraPermissionDenied(permanently = false))
            assertEquals(FinishReason.Cancelled, finishResult(denied))

            val deniedForGood = locator.livenessViewModel(documentType)
            // A permanent denial first shows a dialog pointing to the app settings, with the
            // button labels given here.
            deniedForGood.onViewIntent(Intent.OnCameraPermissionDenied(permanently = true))
            assertEquals(
                BaseViewModel.ShowPermissionDialog("Allow access to the camera in the app settings", "Settings", "Cancel"),
                deniedForGood.nextEvent(),
            )
            // Cancelling that dialog finishes Cancelled.
            deniedForGood.onViewIntent(Intent.OnLackOfCameraPermissionDialogCancel)
            assertEquals(FinishReason.Cancelled, finishResult(deniedForGood))
        }
        // With selfieSubmitted true the view model finishes Completed without any intent being
        // sent.
        backend("applicant" to """{"selfieSubmitted": true}""").use { server ->
            val liveness = ServiceLocator(server.url).livenessViewModel(documentType)
            assertTrue(finishResult(liveness) is FinishReason.Completed)
        }
    }

    @Test
    fun `a refused start, a camera error and a missing config end in ShowError with the document type`() = runBlocking<Unit> {
        // Without liveness.json the stub answers 404 on those paths, and the start after
        // OnUiStarted fails.
        backend("liveness" to null).use { server ->
            val liveness = ServiceLocator(server.url).livenessViewModel(documentType)
            liveness.passPreconditions()
            liveness.onViewIntent(Intent.OnUiStarted)
            assertEquals("SELFIE", (liveness.nextEvent() as BaseViewModel.ShowError).error.type)
            liveness.onViewIntent(Intent.OnCameraError(IllegalStateException("camera")))
            val error = (liveness.nextEvent() as BaseViewModel.ShowError).error
            // A camera error keeps its exception, message "camera", inside the error, next to the
            // document type.
            assertEquals("camera" to "SELFIE", error.error.message to error.type)
        }
        // Without config.json the error arrives before any intent is sent.
        backend("config" to null).use { server ->
            val liveness = ServiceLocator(server.url).livenessViewModel(documentType)
            assertEquals("SELFIE", (liveness.nextEvent() as BaseViewModel.ShowError).error.type)
        }
    }
}

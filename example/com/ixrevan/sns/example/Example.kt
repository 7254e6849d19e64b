/*
 * Drives three view models from a ServiceLocator pointed at BackendStub's URL, one after another
 * in a single runBlocking coroutine, and prints what they do. For the exit survey and the liveness
 * check, play collects the view model's states and events while a screen block feeds it input, and
 * returns on the first Finish event. The eID part has no Finish and only samples its two hints.
 * After runBlocking returns, the backend is closed and the process is ended explicitly.
 */
package com.ixrevan.sns.example

import android.graphics.RectF
import androidx.camera.core.ImageProxy
import androidx.lifecycle.SavedStateHandle
import com.ixrevan.sns.backend.BackendStub
import com.ixrevan.sns.core.presentation.base.BaseViewModel
import com.ixrevan.sns.internal.core.ServiceLocator
import com.ixrevan.sns.internal.core.presentation.camera.CameraExposure
import com.ixrevan.sns.internal.features.data.model.common.DocumentType
import com.ixrevan.sns.internal.features.presentation.exitsurvey.ExitSurveyViewModel
import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel
import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel.CameraState
import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel.Intent
import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel.PermissionsStatus
import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel.RuntimePermissionStatus
import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel.ViewState
import com.ixrevan.sns.internal.features.presentation.prooface.session.LivenessStatus.Step
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Plays the screens' part against BackendStub: the exit survey, a liveness check and the eID hint,
 * printing each state and event. The argument, if any, is the stand-in's data folder.
 */
fun main(args: Array<String>) {
    val backend = BackendStub(Path.of(args.getOrElse(0) { "stubs/backend/data" }))
    // debug = true sets the process-wide DebugSettings flag, so it affects all SDK code, not only
    // this locator.
    val locator = ServiceLocator(backend.url, debug = true)
    runBlocking {
        val survey = locator.exitSurveyViewModel(SavedStateHandle())
        play("exit survey", survey) {
            // single() throws unless the form has exactly one section, so the block first waits
            // for the survey to show.
            survey.state.first { it is ExitSurveyViewModel.State.Showing }
            val option = survey.getFormState().value.sections.single().items.first()
            println("exit survey: checking '${option.item.title}'")
            // A checked checkbox's value is the string true, as FormProvider's doc states.
            survey.onValueChanged(option, "true")
            // play returns only after a Finish event, so this click must lead to one.
            survey.onEvent(ExitSurveyViewModel.Event.ContinueClick)
        }

        val liveness = locator.livenessViewModel(DocumentType("SELFIE"))
        play("liveness", liveness) {
            // This printer is launched inside the screen block, so when play cancels that block,
            // the printer stops too.
            launch { liveness.cameraState.collect { println("liveness camera: $it") } }
            liveness.state.first { it == ViewState.DialogState.PermissionsCheck }
            val status = PermissionsStatus(true, RuntimePermissionStatus.ENABLED)
            liveness.sendUntil(Intent.OnPermissionsStatusGathered(status)) { it != ViewState.DialogState.PermissionsCheck }
            liveness.onViewIntent(Intent.OnUiStarted)
            liveness.cameraState.first { it != CameraState.Disabled }
            liveness.onViewIntent(Intent.OnCameraReady(CameraExposure()))
            // MOVE_CLOSER appears only once the session is capturing, and frames count only from
            // then on.
            liveness.sendUntil(Intent.OnPreviewReady) { (it as? ViewState.InProgress)?.status == Step.MOVE_CLOSER }
            // The camera's frames: the face box grows as the face comes closer.
            var side = 100f
            // This loop never ends by itself: play cancels it at the delay once the view model
            // finishes. The box sides go 100, 110, 121 and so on.
            while (true) {
                // Frame's close does nothing, so the same object can be passed and closed any
                // number of times.
                liveness.analyzeImage(Frame, RectF(0f, 0f, side, side), 0f)
                side *= 1.1f
                delay(100)
            }
        }

        val eid = locator.eidMainViewModel()
        for (scanning in listOf(false, true)) {
            eid.onNfcScanningChanged(scanning)
            // onNfcScanningChanged only launches a coroutine, so the hints are read after a pause.
            delay(300)
            println("eid: scanning=$scanning hint='${eid.hintState.value}' extraHint=${eid.extraHintState.value}")
        }
    }
    backend.close()
    // The HTTP client's threads would keep the process alive for a minute.
    exitProcess(0)
}

/** Runs [screen] as the screen of [viewModel], printing its states and events until it finishes. */
private suspend fun play(name: String, viewModel: BaseViewModel<*, *>, screen: suspend CoroutineScope.() -> Unit) =
    coroutineScope {
        val jobs = listOf(launch { viewModel.state.collect { println("$name state: $it") } }, launch { screen() })
        viewModel.events.first { event ->
            println("$name event: $event")
            event is BaseViewModel.Finish
        }
        // Cancels the state printer and the screen block so coroutineScope can return; without
        // this, the endless screen loops would keep play waiting.
        jobs.forEach { it.cancel() }
    }

/** Sends [intent] until the view state is [done]: an event sent before the view model listens is dropped. */
suspend fun SNSLiveness3dFaceViewModel.sendUntil(intent: Intent, done: (Any?) -> Boolean) {
    while (!done(state.value)) {
        onViewIntent(intent)
        delay(50)
    }
}

private object Frame : ImageProxy {
    override fun close() {}
}

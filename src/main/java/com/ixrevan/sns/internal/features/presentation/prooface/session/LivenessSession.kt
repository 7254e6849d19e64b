/*
 * Runs one liveness check as a coroutine and publishes its progress as a state flow. The check
 * opens the backend session, publishes the camera setup, and waits until the shared exposure state
 * reports an enabled camera with a ready preview; only then does it start capturing. The camera
 * side feeds frames through processFrame, which collects face boxes until it has FRAMES_TO_TAKE
 * and then switches to ProcessingState. run then sends the boxes and completes the result that
 * awaitResult returns.
 */
package com.ixrevan.sns.internal.features.presentation.prooface.session

import android.graphics.RectF
import androidx.camera.core.ImageProxy
import com.ixrevan.sns.internal.features.data.remote.SNSApi
import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel.ExposureState
import com.ixrevan.sns.internal.features.presentation.prooface.utils.proofaceLog
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Gives each check a new session sharing one API; creating the session starts it at once.
 */
class LivenessSessionFactory(private val api: SNSApi) {
    fun create(
        scope: CoroutineScope,
        cameraName: String,
        exposureState: StateFlow<ExposureState>,
        errorListener: SessionErrorListener,
    ): LivenessSession = LivenessSession(api, scope, cameraName, exposureState, errorListener)
}

/**
 * One liveness check, running in the scope it is created in: it starts the check on the backend,
 * waits for the camera and its preview, takes [FRAMES_TO_TAKE] frames with a face, then sends their
 * face boxes for the verdict.
 */
class LivenessSession(
    private val api: SNSApi,
    scope: CoroutineScope,
    private val cameraName: String,
    private val exposureState: StateFlow<ExposureState>,
    private val errorListener: SessionErrorListener,
) {
    private val mutableState = MutableStateFlow<LivenessSessionState>(Initializing)
    val state: StateFlow<LivenessSessionState> = mutableState

    /**
     * processFrame writes this list and run copies it, both holding the same lock on the session.
     */
    private val faces = mutableListOf<RectF>()
    private val result = CompletableDeferred<TerminalState>()

    init {
        // The launch happens in init, so the session calls the backend as soon as it is built.
        scope.launch { result.complete(run()) }
    }

    suspend fun awaitResult(): TerminalState = result.await()

    private suspend fun run(): TerminalState {
        val init = try {
            api.initLiveness(cameraName)
        } catch (e: IOException) {
            errorListener.onError(e)
            return ConnectionFailure
        } catch (e: HttpException) {
            errorListener.onError(e)
            return InitFailure
        }
        // A null exposure keeps the camera's default; for example, 0.5 gives CustomExposure(0.5).
        mutableState.value = init.exposure?.let { SetupState.Camera.CustomExposure(it) }
            ?: SetupState.Camera.DefaultExposure
        // Suspends until the screen reports an enabled camera with its preview ready. Frames
        // arriving before then are refused, because the state is not yet capturing.
        exposureState.first { it is ExposureState.Enabled && it.previewReady }
        mutableState.value = CapturingState(LivenessStatus(LivenessStatus.Step.MOVE_CLOSER))
        // Waits for processFrame to record the last frame. Nothing here times out, so without
        // faces the session stays capturing.
        mutableState.first { it == ProcessingState }
        return try {
            // The list is copied under the same lock that processFrame holds.
            TerminalState.Completed(api.checkLiveness(init.id, synchronized(this) { faces.toList() }))
        } catch (e: Exception) {
            // Rethrowing keeps a cancellation from turning into a NetworkFailure.
            if (e is CancellationException) throw e
            NetworkFailure(e.message)
        }
    }

    /**
     * Takes the frame, and closes it, when capturing and [facing] holds a face box; otherwise
     * returns false and the caller keeps the frame. The check compares the boxes' areas, which a
     * rotation does not change, so [sensorRotation] is not needed here.
     */
    @Synchronized
    fun processFrame(image: ImageProxy, facing: RectF?, sensorRotation: Float): Boolean {
        // Refuses frames before capturing starts and after the last frame is taken, so those
        // frames stay with the caller.
        if (mutableState.value !is CapturingState) return false
        if (facing == null) {
            // A frame with no face shows the face-not-found hint but keeps the count, so the
            // frames taken need not be consecutive.
            mutableState.value = CapturingState(LivenessStatus(LivenessStatus.Step.FACE_NOT_FOUND))
            return false
        }
        // Stores a copy, so later changes to the caller's RectF do not alter what is sent.
        faces += RectF(facing)
        image.close()
        proofaceLog("Session: frame ${faces.size} of $FRAMES_TO_TAKE taken")
        // With 3 frames to take, frames 1 and 2 keep MOVE_CLOSER, and frame 3 switches to
        // ProcessingState, which wakes run.
        mutableState.value = if (faces.size < FRAMES_TO_TAKE) {
            CapturingState(LivenessStatus(LivenessStatus.Step.MOVE_CLOSER))
        } else {
            ProcessingState
        }
        return true
    }

    companion object {
        const val FRAMES_TO_TAKE = 3
    }
}

/*
 * Drives a face-liveness capture screen. It holds a session back until the config is loaded,
 * camera permission is granted and a write-settings precondition is resolved, then runs one
 * liveness session at a time and turns its outcome into a finish or an error of the flow. UI
 * intents arrive through onViewIntent and are mostly forwarded into shared or state flows. The
 * init pipeline combines queued start and stop commands with the three readiness flags and runs
 * only the newest command. A running session's state stream is mapped to view states, camera
 * states and the progress indicator, camera frames reach the session through analyzeImage, and
 * SessionFinishHandler maps how it ended to a finish reason.
 */
package com.ixrevan.sns.internal.features.presentation.prooface

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.camera.core.ImageProxy
import androidx.lifecycle.viewModelScope
import com.ixrevan.sns.core.data.model.SNSException
import com.ixrevan.sns.core.presentation.base.BaseViewModel
import com.ixrevan.sns.core.presentation.base.StateViewModel
import com.ixrevan.sns.internal.core.common.DebugSettings
import com.ixrevan.sns.internal.core.common.FinishReason
import com.ixrevan.sns.internal.core.common.collectIn
import com.ixrevan.sns.internal.core.common.collectLatestIn
import com.ixrevan.sns.internal.core.domain.facedetector.FaceDetector
import com.ixrevan.sns.internal.core.presentation.camera.CameraExposure
import com.ixrevan.sns.internal.features.data.model.common.AnswerType
import com.ixrevan.sns.internal.features.data.model.common.DocumentType
import com.ixrevan.sns.internal.features.data.model.common.ErrorState
import com.ixrevan.sns.internal.features.data.model.prooface.LivenessFinishReason
import com.ixrevan.sns.internal.features.data.model.prooface.LivenessResult
import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository
import com.ixrevan.sns.internal.features.data.repository.dynamic.DynamicRepository
import com.ixrevan.sns.internal.features.data.repository.settings.SettingsRepository
import com.ixrevan.sns.internal.features.presentation.prooface.session.CapturingState
import com.ixrevan.sns.internal.features.presentation.prooface.session.ConnectionFailure
import com.ixrevan.sns.internal.features.presentation.prooface.session.InitFailure
import com.ixrevan.sns.internal.features.presentation.prooface.session.Initializing
import com.ixrevan.sns.internal.features.presentation.prooface.session.LivenessSession
import com.ixrevan.sns.internal.features.presentation.prooface.session.LivenessSessionFactory
import com.ixrevan.sns.internal.features.presentation.prooface.session.LivenessSessionState
import com.ixrevan.sns.internal.features.presentation.prooface.session.LivenessStatus
import com.ixrevan.sns.internal.features.presentation.prooface.session.NetworkFailure
import com.ixrevan.sns.internal.features.presentation.prooface.session.ProcessingState
import com.ixrevan.sns.internal.features.presentation.prooface.session.SessionErrorListener
import com.ixrevan.sns.internal.features.presentation.prooface.session.SetupState
import com.ixrevan.sns.internal.features.presentation.prooface.session.TerminalState
import com.ixrevan.sns.internal.features.presentation.prooface.utils.FrameProcessor
import com.ixrevan.sns.internal.features.presentation.prooface.utils.proofaceLog
import com.ixrevan.sns.internal.ff.FeatureFlags
import com.ixrevan.sns.internal.log.LoggerProvider
import com.ixrevan.sns.internal.log.LoggerType
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

/**
 * Extends StateViewModel and passes the common and dynamic repositories to it; resultMapper is
 * called with the loaded strings to build the ViewStateMapper.
 */
class SNSLiveness3dFaceViewModel(
    private val documentType: DocumentType,
    private val settingsRepository: SettingsRepository,
    private val repository: CommonRepository,
    private val dynamicRepository: DynamicRepository,
    private val sessionFactory: LivenessSessionFactory,
    private val selfieChecker: SelfieSubmissionObserver,
    private val resultMapper: (Any?) -> ViewStateMapper,
    faceDetectorConfig: FaceDetector.Config,
) : StateViewModel(repository, dynamicRepository) {

    /**
     * Exposes the constructor's documentType so the inner SessionFinishHandler can pass its value
     * to throwError.
     */
    val documentTypeValue get() = documentType

    /**
     * The session last started by startCameraSession; analyzeImage releases every frame while this
     * is still null.
     */
    private var sessionPresenter: LivenessSession? = null
    /**
     * Filled by the first getViewStateMapper call.
     */
    private var cachedViewStateMapper: ViewStateMapper? = null

    /**
     * Becomes true once loadConfig has returned, whether or not a config was found.
     */
    private val configReady = MutableStateFlow(false)
    /**
     * Has no replay, so a status emitted while checkPreconditionsFlow is not waiting in first()
     * reaches no collector and is lost.
     */
    private val permissionsStatusFlow = MutableSharedFlow<PermissionsStatus>()
    private val cameraPermissionGranted = MutableStateFlow(false)
    /**
     * Also drives createViewStateFlow: false shows the precondition dialogs, true switches to
     * viewStateFlow.
     */
    private val preconditionsChecked = MutableStateFlow(false)
    /**
     * Start and stop actions; the init pipeline runs only the newest one that passes the readiness
     * gate.
     */
    private val sessionCommands = MutableSharedFlow<suspend () -> Unit>()
    private val viewStateFlow = MutableStateFlow<ViewState>(ViewState.Empty)
    private val sessionFinishHandler = SessionFinishHandler()
    private val cameraReadyFlow = MutableSharedFlow<CameraExposure>()
    private val previewReadyFlow = MutableSharedFlow<Unit>()
    private val cameraStoppedFlow = MutableSharedFlow<Unit>()
    /**
     * createExposureStateFlow reads the three flows above while the object is being built, so this
     * line must stay below them.
     */
    private val exposureState: StateFlow<ExposureState> = createExposureStateFlow()
    /**
     * Written by observeSession from each session state through requiredCameraState.
     */
    private val cameraStateFlow = MutableStateFlow<CameraState>(CameraState.Disabled)
    val cameraState: StateFlow<CameraState> = cameraStateFlow

    /**
     * Shared by FrameProcessor and every session the factory creates, so frame and session errors
     * both end in logError.
     */
    private val sessionErrorListener = object : SessionErrorListener {
        override fun onError(error: Throwable) {
            logError(error)
        }
    }

    /**
     * Must stay below sessionErrorListener, which it receives while the object is being built.
     */
    private val cameraCallback = FrameProcessor(faceDetectorConfig, sessionErrorListener)

    // Finishes the flow as soon as the selfie is reported as already submitted
    private val selfieCheckJob: Job = viewModelScope.launch {
        selfieChecker.awaitSelfieSubmitted()
        proofaceLog("ViewModel: Selfie already submitted, aborting liveness check")
        finish(FinishReason.Completed())
    }

    /**
     * combine emits again whenever any flag changes, so the last command is sent again with canRun
     * true once the last flag turns true. For example, a start queued by onUiStarted before the
     * config loads runs when configReady flips. distinctUntilChanged stops a command that already
     * passed from running again when a flag drops and recovers. mapLatest cancels the running
     * command when a newer one passes, so a stop cancels a startCameraSession still waiting in
     * awaitResult.
     */
    init {
        // Runs the latest session command once config, camera permission and preconditions are ready
        combine(
            sessionCommands,
            combine(configReady, cameraPermissionGranted, preconditionsChecked) { ready, granted, checked ->
                ready && granted && checked
            },
        ) { command, canRun -> command to canRun }
            .filter { (_, canRun) -> canRun }
            .map { (command, _) -> command }
            .distinctUntilChanged()
            .mapLatest { command -> command() }
            .collectIn(viewModelScope)

        // Progress is shown at once; the config is loaded in a child coroutine on the IO
        // dispatcher, and configReady is set only after loadConfig returns.
        viewModelScope.launch {
            showProgress(true)
            viewModelScope.launch(Dispatchers.IO) {
                loadConfig()
                configReady.value = true
            }
        }
    }

    /**
     * Emits dialog states until the preconditions hold, then completes; createViewStateFlow
     * collects it while preconditionsChecked is false. It suspends for the first permissions
     * status, then handles the camera permission and the write-settings permission, in that order.
     */
    fun checkPreconditionsFlow(): Flow<ViewState> = flow {
        emit(ViewState.DialogState.PermissionsCheck)
        val status = permissionsStatusFlow.first()
        if (status.camera == RuntimePermissionStatus.ENABLED) {
            cameraPermissionGranted.emit(true)
        } else {
            // A StateFlow skips repeated equal values, so the dialog is emitted once for the
            // current false value, and this completes when onCameraPermissionsUpdated reports
            // true.
            cameraPermissionGranted.takeWhile { granted -> !granted }
                .collect { emit(ViewState.DialogState.CameraPermissionsDialog) }
        }
        // The write-settings dialog appears only when all three hold: the setting is not allowed,
        // the feature flag is on, and no refusal is stored.
        if (!status.writeSystemSettingsAllowed &&
            FeatureFlags.writeSystemSettingsCheck().isEnabled() &&
            !settingsRepository.isWriteSystemSettingsRefused()
        ) {
            // Keeps the dialog up until onWriteSystemSettingsPermissionDialogClosed sets
            // preconditionsChecked to true; that same change moves createViewStateFlow on.
            preconditionsChecked.takeWhile { checked -> !checked }
                .collect {
                    emit(ViewState.DialogState.WriteSystemSettingsDialog(getViewStateMapper().writeSettingsDialog()))
                }
        } else {
            preconditionsChecked.emit(true)
        }
        proofaceLog("ViewModel: checkPreconditionsFlow done")
    }

    /**
     * Each camera-ready exposure yields Enabled with previewReady false, then Enabled with true
     * after the next onPreviewReady. flatMapLatest drops a pending wait when another camera-ready
     * arrives, and a camera stop yields Disabled. Eager sharing that starts at Disabled keeps the
     * latest value available to sessions created later.
     */
    fun createExposureStateFlow(): StateFlow<ExposureState> =
        merge<ExposureState>(
            cameraReadyFlow.flatMapLatest { exposure ->
                flow {
                    emit(ExposureState.Enabled(exposure, false))
                    previewReadyFlow.first()
                    emit(ExposureState.Enabled(exposure, true))
                }
            },
            cameraStoppedFlow.map { ExposureState.Disabled },
        )
            .onEach { state -> proofaceLog("ViewModel: exposure state: $state") }
            .stateIn(viewModelScope, SharingStarted.Eagerly, ExposureState.Disabled)

    /**
     * flatMapConcat completes the inner flow for false before it takes the next value, so
     * checkPreconditionsFlow runs to its end and the conflated true then switches to
     * viewStateFlow. A StateFlow never completes, so later changes of preconditionsChecked are not
     * seen.
     */
    override fun createViewStateFlow(arguments: StateViewModel.Arguments): Flow<StateViewModel.ViewState> =
        preconditionsChecked.flatMapConcat { checked ->
            if (!checked) checkPreconditionsFlow() else viewStateFlow
        }

    /**
     * Clears the screen first, then finishes as cancelled 60 ms later.
     */
    private fun onBackClicked() {
        viewModelScope.launch {
            viewStateFlow.emit(ViewState.Empty)
            delay(60)
            finishWithReason(LivenessFinishReason.Cancelled)
        }
    }

    fun onCameraStopped() {
        viewModelScope.launch {
            cameraStoppedFlow.emit(Unit)
        }
    }

    fun onLackOfCameraPermissionDialogCancel() {
        showProgress(false)
        finish(FinishReason.Cancelled)
    }

    fun onPreviewReady() {
        viewModelScope.launch {
            previewReadyFlow.emit(Unit)
        }
    }

    fun onTryAgainClicked() {
        requestSessionStart()
    }

    fun onUiStarted() {
        requestSessionStart()
    }

    fun onUiStopped() {
        requestSessionStop()
    }

    fun onCameraPermissionsUpdated(granted: Boolean) {
        viewModelScope.launch {
            cameraPermissionGranted.emit(granted)
        }
    }

    /**
     * Used by startLiveness when the custom camera session flag is on.
     */
    suspend fun showInitialProgress() {
        val state = getViewStateMapper().initialState()
        viewStateFlow.emit(state)
    }

    /**
     * Runs as a session command from the init pipeline. With the custom camera session flag off,
     * it starts a session on the built-in front camera and suspends until that session ends. With
     * the flag on, it only shows the initial state and hides the progress.
     */
    suspend fun startLiveness() {
        if (!FeatureFlags.customCameraSession().isEnabled()) {
            startCameraSession("Built-in front camera")
            return
        }
        showInitialProgress()
        showProgress(false)
    }

    /**
     * Session command queued by onUiStopped; when mapLatest lets it replace a running start, that
     * start is cancelled and joined before the screen is cleared and the camera disabled.
     */
    suspend fun stopSession() {
        viewStateFlow.emit(ViewState.Empty)
        cameraStateFlow.emit(CameraState.Disabled)
    }

    /**
     * The mapper is built once from the loaded strings, then reused.
     */
    suspend fun getViewStateMapper(): ViewStateMapper {
        cachedViewStateMapper?.let { return it }
        val mapper = resultMapper(getStrings())
        cachedViewStateMapper = mapper
        return mapper
    }

    /**
     * A missing config ends the flow with a network error through finishWithReason, but the
     * function still returns normally.
     */
    suspend fun loadConfig() {
        val config = dynamicRepository.getConfig().data
        if (config == null) {
            finishWithReason(LivenessFinishReason.NetworkError(IOException("Error getting config")))
        }
    }

    /**
     * coroutineScope ties the session and its observers to this call, so cancelling the command in
     * the init pipeline cancels all of them. Progress stays on until awaitResult returns the
     * terminal state, which then goes to SessionFinishHandler.
     */
    suspend fun startCameraSession(cameraName: String) {
        coroutineScope {
            proofaceLog("ViewModel: startCameraSession")
            showProgress(true)
            viewStateFlow.emit(ViewState.Empty)
            val session = createSessionPresenter(this, cameraName)
            observeSession(this, session)
            // Stored only after the observers are attached; until then analyzeImage releases
            // frames itself.
            sessionPresenter = session
            val terminalState = session.awaitResult()
            showProgress(false)
            // handleTermination runs inside the scope, and coroutineScope still waits for the
            // observers launched on it before returning.
            sessionFinishHandler.handleTermination(terminalState)
        }
    }

    /**
     * The session gets the shared exposure state and error listener, so it sees camera-ready and
     * preview-ready changes that arrive through intents.
     */
    fun createSessionPresenter(scope: CoroutineScope, cameraName: String): LivenessSession {
        return sessionFactory.create(scope, cameraName, exposureState, sessionErrorListener)
    }

    /**
     * Attaches four collectors to the session state on the given scope, so they stop with it.
     */
    fun observeSession(scope: CoroutineScope, session: LivenessSession) {
        session.state.collectIn(scope) { state ->
            proofaceLog("ViewModel: livenessSessionState: $state")
            val viewState = getViewStateMapper().map(state)
            viewStateFlow.emit(viewState)
        }
        session.state.collectIn(scope) { state ->
            val requiredState = requiredCameraState(state)
            proofaceLog("ViewModel: required camera state: $requiredState")
            cameraStateFlow.emit(requiredState)
        }
        // Initializing and camera setup show the progress, while processing and capturing hide it;
        // collectLatestIn drops the work for a state once a newer one arrives.
        session.state.collectLatestIn(scope) { state ->
            val inProgress = when (state) {
                Initializing, is SetupState.Camera -> true
                is ProcessingState, is CapturingState -> false
            }
            showProgress(inProgress)
        }
        // Once the session first reaches processing, the selfie check is cancelled, so a later
        // submitted-selfie signal no longer finishes the flow.
        scope.launch {
            session.state.first { it is ProcessingState }
            selfieCheckJob.cancel()
        }
    }

    /**
     * Example: a custom-exposure setup with exposure 0.5 gives Custom(0.5), default exposure and
     * capturing both give Unspecified, and initializing or processing give Disabled.
     */
    fun requiredCameraState(state: LivenessSessionState): CameraState = when (state) {
        is SetupState.Camera.CustomExposure -> CameraState.Enabled.Custom(state.exposure)
        SetupState.Camera.DefaultExposure, is CapturingState -> CameraState.Enabled.Unspecified
        Initializing, is ProcessingState -> CameraState.Disabled
    }

    /**
     * facing and sensorRotation are passed to the session unchanged.
     */
    fun analyzeImage(imageProxy: ImageProxy, facing: RectF?, sensorRotation: Float) {
        // The frame is released here unless the running session takes it over
        cameraCallback.process(imageProxy) { release ->
            if (sessionPresenter?.processFrame(imageProxy, facing, sensorRotation) != true) {
                // A null result from a missing presenter counts like false, since only true skips
                // the release.
                release()
            }
        }
    }

    /**
     * Only this screen's Intent subtypes are handled; any other intent is logged and ignored.
     */
    override fun onViewIntent(intent: StateViewModel.ViewIntent) {
        if (intent is Intent) {
            handleViewIntent(intent)
        } else {
            proofaceLog("ViewModel: Unknown intent: $intent")
        }
    }

    /**
     * The when covers every Intent subtype, so a new subtype must be routed here before the code
     * compiles.
     */
    fun handleViewIntent(intent: Intent) {
        proofaceLog("ViewModel: intent: $intent")
        when (intent) {
            is Intent.OnCameraReady -> onCameraReady(intent.exposure)
            is Intent.OnCameraStopped -> onCameraStopped()
            is Intent.OnCameraError -> onCameraError(intent.error)
            is Intent.OnPermissionsStatusGathered -> onPermissionsStatusGathered(intent.status)
            is Intent.OnCameraPermissionsUpdated -> onCameraPermissionsUpdated(intent.granted)
            is Intent.OnCameraPermissionDenied -> onCameraPermissionDenied(intent.permanently)
            is Intent.OnWriteSystemSettingsPermissionDialogClosed -> onWriteSystemSettingsPermissionDialogClosed()
            is Intent.OnLackOfCameraPermissionDialogCancel -> onLackOfCameraPermissionDialogCancel()
            is Intent.OnWriteSystemSettingsRefused -> onWriteSystemSettingsRefused()
            is Intent.OnUiStarted -> onUiStarted()
            is Intent.OnUiStopped -> onUiStopped()
            is Intent.OnTryAgainClicked -> onTryAgainClicked()
            is Intent.OnBackClicked -> onBackClicked()
            is Intent.OnPreviewReady -> onPreviewReady()
        }
    }

    /**
     * A denial that is not permanent finishes as cancelled at once; a permanent one shows a dialog
     * with a settings button and a cancel button.
     */
    private fun onCameraPermissionDenied(permanently: Boolean) {
        if (!permanently) {
            showProgress(false)
            finish(FinishReason.Cancelled)
        } else {
            viewModelScope.launch {
                fireEvent(
                    BaseViewModel.ShowPermissionDialog(
                        message = getString("sns_alert_lackOfCameraPermissions"),
                        positiveButton = getString("sns_alert_action_settings"),
                        negativeButton = getString("sns_alert_action_cancel"),
                    )
                )
            }
        }
    }

    /**
     * Feeds the first() call in checkPreconditionsFlow.
     */
    fun onPermissionsStatusGathered(status: PermissionsStatus) {
        viewModelScope.launch {
            permissionsStatusFlow.emit(status)
        }
    }

    /**
     * Feeds createExposureStateFlow, which starts a new Enabled state with the preview not ready.
     */
    fun onCameraReady(exposure: CameraExposure) {
        viewModelScope.launch {
            cameraReadyFlow.emit(exposure)
        }
    }

    /**
     * The error goes both to the finish path, which raises it through throwError, and to the logs.
     */
    private fun onCameraError(error: Exception) {
        finishWithReason(LivenessFinishReason.Error(error))
        logError(error)
    }

    /**
     * The toast is fired only when DebugSettings reports debug; every error also goes to the local
     * log and to the KIBANA logger, with an empty message when the error has none.
     */
    fun logError(error: Throwable) {
        if (DebugSettings.isDebug()) {
            fireEvent(BaseViewModel.ShowToast("Error: ${error.message}"))
        }
        proofaceLog("ViewModel: ERROR: ${error.message}")
        LoggerProvider.get(LoggerType.KIBANA).e("Prooface", error.message ?: "", error)
    }

    fun finishWithReason(reason: LivenessFinishReason) {
        sessionFinishHandler.finishWithReason(reason)
    }

    /**
     * After the base handling, progress is shown again.
     */
    override fun onHandleError(error: ErrorState) {
        proofaceLog("ViewModel: onHandleError $error")
        super.onHandleError(error)
        showProgress(true)
    }

    fun onWriteSystemSettingsPermissionDialogClosed() {
        viewModelScope.launch {
            preconditionsChecked.emit(true)
        }
    }

    /**
     * Only stores the refusal, without touching preconditionsChecked; the stored value makes later
     * precondition checks skip the write-settings dialog.
     */
    fun onWriteSystemSettingsRefused() {
        viewModelScope.launch {
            settingsRepository.setWriteSystemSettingsRefused()
        }
    }

    /**
     * Both requests go through sessionCommands, so they wait for the readiness gate, and a newer
     * command replaces a running one.
     */
    fun requestSessionStart() {
        viewModelScope.launch {
            sessionCommands.emit { startLiveness() }
        }
    }

    fun requestSessionStop() {
        viewModelScope.launch {
            sessionCommands.emit { stopSession() }
        }
    }

    /**
     * Disabled after a camera stop; Enabled carries the exposure and whether the preview has been
     * reported ready since then.
     */
    sealed interface ExposureState {
        data object Disabled : ExposureState

        data class Enabled(
            val exposure: CameraExposure,
            val previewReady: Boolean,
        ) : ExposureState
    }

    /**
     * Maps how a session ended to a finish of the screen, using the outer view model's finish and
     * throwError.
     */
    inner class SessionFinishHandler {
        /**
         * A state that matches no branch is only logged. InitFailure becomes an
         * IllegalStateException error, and ConnectionFailure a network error with an empty
         * IOException.
         */
        fun handleTermination(state: TerminalState) {
            proofaceLog("ViewModel: handleTermination: terminalState: $state")
            when {
                state is NetworkFailure -> {
                    val error = SNSException.Network(state.description)
                    finishWithReason(LivenessFinishReason.NetworkError(error))
                    logError(error)
                }

                state == InitFailure -> {
                    finishWithReason(LivenessFinishReason.Error(IllegalStateException("Liveness init failure")))
                }

                state == ConnectionFailure -> {
                    finishWithReason(LivenessFinishReason.NetworkError(IOException()))
                }

                state is TerminalState.Completed -> {
                    handleResult(state.response.result)
                }
            }
        }

        /**
         * handleAnswer runs in a new coroutine on viewModelScope, not on the session's scope.
         */
        fun handleResult(result: LivenessResult) {
            viewModelScope.launch {
                handleAnswer(result.isFinal, result.answer)
            }
        }

        /**
         * Examples: green gives Approved whether or not the result is final, red with isFinal true
         * gives Rejected, and red that is not final or any other answer, null included, gives
         * NotApproved.
         */
        fun handleAnswer(isFinal: Boolean, answer: String?) {
            finishWithReason(
                when {
                    answer == AnswerType.Green.value -> LivenessFinishReason.Approved
                    answer == AnswerType.Red.value && isFinal -> LivenessFinishReason.Rejected
                    else -> LivenessFinishReason.NotApproved
                }
            )
        }

        /**
         * Approved and Rejected both finish as completed. Cancelled, Aborted and NotApproved
         * finish as cancelled. Both error kinds are raised through throwError with the document
         * type's value, and any other reason does nothing.
         */
        fun finishWithReason(reason: LivenessFinishReason) {
            proofaceLog("ViewModel: finishWithReason: $reason")
            when {
                reason is LivenessFinishReason.Approved || reason is LivenessFinishReason.Rejected -> {
                    finish(FinishReason.Completed())
                }

                reason is LivenessFinishReason.Cancelled -> {
                    finish(FinishReason.Cancelled)
                }

                reason is LivenessFinishReason.Error -> {
                    throwError(reason.error, documentTypeValue.value)
                }

                reason is LivenessFinishReason.NetworkError -> {
                    throwError(reason.error, documentTypeValue.value)
                }

                reason == LivenessFinishReason.Aborted || reason == LivenessFinishReason.NotApproved -> {
                    finish(FinishReason.Cancelled)
                }
            }
        }
    }

    /**
     * Icon carried by a SessionResult view state.
     */
    enum class Icon {
        APPROVED,
        PENDING,
        REJECTED,
    }

    /**
     * Intents accepted through onViewIntent; each one is routed in handleViewIntent.
     */
    sealed interface Intent : StateViewModel.ViewIntent {
        data object OnBackClicked : Intent
        data class OnCameraError(val error: Exception) : Intent
        data class OnCameraPermissionDenied(val permanently: Boolean) : Intent
        data class OnCameraPermissionsUpdated(val granted: Boolean) : Intent
        data class OnCameraReady(val exposure: CameraExposure) : Intent
        data object OnCameraStopped : Intent
        data object OnLackOfCameraPermissionDialogCancel : Intent
        data class OnPermissionsStatusGathered(val status: PermissionsStatus) : Intent
        data object OnPreviewReady : Intent
        data object OnTryAgainClicked : Intent
        data object OnUiStarted : Intent
        data object OnUiStopped : Intent
        data object OnWriteSystemSettingsPermissionDialogClosed : Intent
        data object OnWriteSystemSettingsRefused : Intent
    }

    /**
     * Gathered by the UI and read once, through first(), in checkPreconditionsFlow.
     */
    data class PermissionsStatus(
        val writeSystemSettingsAllowed: Boolean,
        val camera: RuntimePermissionStatus,
    )

    /**
     * Camera state the current session requires; Custom carries the exposure to apply.
     */
    sealed interface CameraState {
        data object Disabled : CameraState

        sealed interface Enabled : CameraState {
            data class Custom(val exposure: Float) : Enabled

            data object Unspecified : Enabled
        }
    }

    /**
     * Only ENABLED counts as granted in checkPreconditionsFlow, and both disabled values lead to
     * the camera permission dialog.
     */
    enum class RuntimePermissionStatus {
        ENABLED,
        DISABLED,
        DISABLED_PERMANENTLY,
    }

    data class TryAgainButtonState(
        val text: CharSequence?,
    )

    /**
     * Emitted through viewStateFlow or checkPreconditionsFlow; the dialog states come only from
     * checkPreconditionsFlow.
     */
    sealed class ViewState : StateViewModel.ViewState.Content() {
        data object Empty : ViewState()

        data class InProgress(
            val hint: CharSequence?,
            val status: LivenessStatus.Step,
        ) : ViewState()

        sealed class DialogState : ViewState() {
            data object CameraPermissionsDialog : DialogState()
            data object PermissionsCheck : DialogState()
            data class WriteSystemSettingsDialog(val warningDialog: WriteSettingsDialog) : DialogState()
        }

        data class Processing(
            val hint: CharSequence?,
            val blurredImage: Bitmap?,
        ) : ViewState()

        data class SessionResult(
            val icon: Icon,
            val title: CharSequence?,
            val subTitle: CharSequence?,
            val tryAgainButtonState: TryAgainButtonState?,
        ) : ViewState()
    }

    /**
     * Texts supplied by the ViewStateMapper for the write-settings dialog; any of them may be
     * null.
     */
    data class WriteSettingsDialog(
        val message: CharSequence?,
        val buttonPositive: CharSequence?,
        val buttonNegative: CharSequence?,
        val buttonNeutral: CharSequence?,
    )
}

/*
 * Builds one Gson-backed Retrofit SNSApi and one long-lived IO scope, and shares them among
 * repositories created once per locator. Each factory method returns a new view model wired to
 * those shared repositories, so view models made by the same locator share the cached config and
 * strings. Creating a locator also sets the process-wide DebugSettings flag.
 */
package com.ixrevan.sns.internal.core

import androidx.lifecycle.SavedStateHandle
import com.ixrevan.sns.internal.core.common.DebugSettings
import com.ixrevan.sns.internal.core.domain.facedetector.FaceDetector
import com.ixrevan.sns.internal.features.data.model.common.DocumentType
import com.ixrevan.sns.internal.features.data.remote.SNSApi
import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository
import com.ixrevan.sns.internal.features.data.repository.dynamic.DynamicRepository
import com.ixrevan.sns.internal.features.data.repository.settings.SettingsRepository
import com.ixrevan.sns.internal.features.domain.ExitSurveyOptions
import com.ixrevan.sns.internal.features.presentation.exitsurvey.ExitSurveyViewModel
import com.ixrevan.sns.internal.features.presentation.preview.ekyc.eid.main.EidMainViewModel
import com.ixrevan.sns.internal.features.presentation.prooface.SNSLiveness3dFaceViewModel
import com.ixrevan.sns.internal.features.presentation.prooface.SelfieSubmissionObserver
import com.ixrevan.sns.internal.features.presentation.prooface.ViewStateMapper
import com.ixrevan.sns.internal.features.presentation.prooface.session.LivenessSessionFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The SDK session's wiring: the backend API on [baseUrl], one instance of each repository, and the
 * screens' view models with their collaborators.
 */
class ServiceLocator(baseUrl: String, debug: Boolean = false) {

    /**
     * Retrofit rejects a base URL whose path does not end in a slash, and SNSApi's relative paths
     * are resolved against it. Gson maps the JSON bodies to and from the data classes.
     */
    private val api: SNSApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(SNSApi::class.java)

    /**
     * With SupervisorJob, one failing child does not cancel the scope or its siblings. Nothing
     * here cancels the scope, so it lives as long as the locator.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val dynamicRepository = DynamicRepository(scope, Dispatchers.IO, api)
    private val commonRepository = CommonRepository(api)
    private val settingsRepository = SettingsRepository()

    init {
        // This flag is global, so the locator created last decides it for everyone.
        DebugSettings.debug = debug
    }

    /**
     * Each call builds a new session factory and selfie observer. The unchecked cast does not
     * check the map's key and value types at runtime.
     */
    fun livenessViewModel(documentType: DocumentType) = SNSLiveness3dFaceViewModel(
        documentType = documentType,
        settingsRepository = settingsRepository,
        repository = commonRepository,
        dynamicRepository = dynamicRepository,
        sessionFactory = LivenessSessionFactory(api),
        selfieChecker = SelfieSubmissionObserver(commonRepository),
        resultMapper = { strings ->
            @Suppress("UNCHECKED_CAST")
            ViewStateMapper(strings as Map<String, String>)
        },
        faceDetectorConfig = FaceDetector.Config(),
    )

    /**
     * The options provider reads the config cached by the same dynamicRepository whose state load
     * fetches first, so the options are present once the state has loaded.
     */
    fun exitSurveyViewModel(savedStateHandle: SavedStateHandle) = ExitSurveyViewModel(
        savedStateHandle = savedStateHandle,
        commonRepository = commonRepository,
        dynamicRepository = dynamicRepository,
        optionsProvider = ExitSurveyOptions(dynamicRepository),
    )

    /**
     * Each call returns a new instance; nothing here keeps it.
     */
    fun eidMainViewModel() = EidMainViewModel(commonRepository, dynamicRepository)
}

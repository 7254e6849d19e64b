/*
 * Exposes the eID screen's hint and extra hint as public mutable flows that start null, so any
 * code holding the view model can set them. Each NFC scanning change starts its own coroutine.
 */
package com.ixrevan.sns.internal.features.presentation.preview.ekyc.eid.main

import androidx.lifecycle.viewModelScope
import com.ixrevan.sns.core.presentation.base.BaseViewModel
import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository
import com.ixrevan.sns.internal.features.data.repository.dynamic.DynamicRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The eID screen's hints while the NFC reader looks for the document and reads it.
 */
class EidMainViewModel(
    commonRepository: CommonRepository,
    dynamicRepository: DynamicRepository,
) : BaseViewModel<BaseViewModel.ViewState, BaseViewModel.Event>(commonRepository, dynamicRepository) {

    val hintState = MutableStateFlow<String?>(null)
    val extraHintState = MutableStateFlow<String?>(null)

    /** Called by the NFC reader when scanning starts or stops. */
    fun onNfcScanningChanged(isScanning: Boolean) {
        // The call returns at once; the lambda is built with this view model and invoked with the
        // launched coroutine's scope, so calls for quick successive changes can run at the same
        // time.
        viewModelScope.launch { NfcScanHintLambda(isScanning, this@EidMainViewModel)(this) }
    }
}

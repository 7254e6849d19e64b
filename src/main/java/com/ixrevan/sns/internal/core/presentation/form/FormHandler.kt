/*
 * Defines the contract between a form screen and its view model. FormProvider has a single method,
 * so a lambda can serve as one.
 */
package com.ixrevan.sns.internal.core.presentation.form

import com.ixrevan.sns.internal.core.presentation.form.model.FormItem
import com.ixrevan.sns.internal.core.presentation.form.model.FormSection
import kotlinx.coroutines.flow.StateFlow

/**
 * A view model that shows a form: the screen renders [getFormState], reads each field's value from
 * [getFormProvider] and reports edits through [onValueChanged].
 */
interface FormHandler {
    fun getFormProvider(): FormProvider

    fun getFormState(): StateFlow<FormState>

    fun onValueChanged(field: FormItem, newValue: String?)

    /**
     * Defaults to no sections, so a fresh state renders an empty form.
     */
    data class FormState(val sections: List<FormSection> = emptyList())
}

fun interface FormProvider {
    /** The value of field [id] in [section]; a checkbox reads "true" or "false". */
    fun valueFor(section: String, id: String): String?
}

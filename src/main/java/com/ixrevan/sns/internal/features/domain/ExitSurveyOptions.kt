/*
 * Supplies the exit survey's option ids from the cached config, and turns (id, text) pairs into a
 * single checkbox section with the id exit_survey.
 */
package com.ixrevan.sns.internal.features.domain

import com.ixrevan.sns.internal.core.presentation.form.model.FormItem
import com.ixrevan.sns.internal.core.presentation.form.model.FormSection
import com.ixrevan.sns.internal.features.data.repository.dynamic.DynamicRepository

/**
 * options() reads the cache without fetching, so it stays empty until some other caller has loaded
 * the config.
 */
class ExitSurveyOptions(private val dynamicRepository: DynamicRepository) {

    /** The options of the loaded config. */
    fun options(): List<String> = dynamicRepository.cachedConfig()?.exitSurveyOptions.orEmpty()

    /** One checkbox per option, given as (option id, its text). */
    fun build(title: String?, options: List<Pair<String, String>>): FormSection = FormSection(
        id = "exit_survey",
        title = title,
        items = options.map { (id, text) -> FormItem.CheckBox(FormItem.Item(id, text)) },
    )
}

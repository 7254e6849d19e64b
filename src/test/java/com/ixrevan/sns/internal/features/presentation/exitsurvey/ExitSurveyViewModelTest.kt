/*
 * Drives ExitSurveyViewModel end to end on BackendStub data. It covers loading the options from
 * config, toggling them through the form callbacks, and the Continue and Skip flows. It also
 * covers a config with an empty option list, and restoring checked options from a
 * SavedStateHandle. The tests wait on state and events through the five-second helpers rather than
 * fixed sleeps. The fixed sleeps appear only where a delay is the thing being checked.
 */
package com.ixrevan.sns.internal.features.presentation.exitsurvey

import androidx.lifecycle.SavedStateHandle
import com.ixrevan.sns.await
import com.ixrevan.sns.backend
import com.ixrevan.sns.core.presentation.base.BaseViewModel
import com.ixrevan.sns.internal.core.ServiceLocator
import com.ixrevan.sns.internal.core.common.CompletionResult
import com.ixrevan.sns.internal.features.presentation.exitsurvey.ExitSurveyViewModel.Event
import com.ixrevan.sns.internal.features.presentation.exitsurvey.ExitSurveyViewModel.State
import com.ixrevan.sns.nextEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ExitSurveyViewModelTest {

    @Test
    fun `the survey shows its options and closes the SDK two seconds after continue`() = runBlocking<Unit> {
        backend().use { server ->
            val survey = ServiceLocator(server.url).exitSurveyViewModel(SavedStateHandle())
            // Showing holds the two button labels and a flag that starts false; below it follows
            // the checked option, true after "true" and false after "false".
            assertEquals(State.Showing("Continue", "Skip", false), survey.state.await { it is State.Showing })
            val section = survey.getFormState().value.sections.single()
            assertEquals("Why are you leaving?", section.title)
            assertEquals(listOf("tooLong", "noDocument", "privacy"), section.items.map { it.item.id })
            val option = section.items.first()
            // Form values are strings: "true" checks an option and "false" clears it.
            survey.onValueChanged(option, "true")
            survey.state.await { it == State.Showing("Continue", "Skip", true) }
            survey.onValueChanged(option, "false")
            survey.state.await { it == State.Showing("Continue", "Skip", false) }
            survey.onValueChanged(option, "true")
            // Taken just before the click, so the last assertion measures the wait between
            // Continue and Finish, at least two seconds.
            val clicked = System.currentTimeMillis()
            survey.onEvent(Event.ContinueClick)
            // Success lists the ids of checked options; only tooLong was left at "true".
            assertEquals(State.Success("Thank you for your feedback", setOf("tooLong")), survey.state.await { it is State.Success })
            val finish = survey.nextEvent() as BaseViewModel.Finish
            // Closing the SDK is expected as a CloseResult inside the Finish event.
            assertTrue(finish.result is CompletionResult.CloseResult)
            assertTrue(System.currentTimeMillis() - clicked >= 2_000)
        }
    }

    @Test
    fun `continue twice finishes once, skip at once, and a config without options shows an error`() = runBlocking<Unit> {
        backend().use { server ->
            val locator = ServiceLocator(server.url)
            val survey = locator.exitSurveyViewModel(SavedStateHandle())
            survey.state.await { it is State.Showing }
            survey.onEvent(Event.ContinueClick)
            // The second click lands within the first one's two-second wait.
            delay(500)
            survey.onEvent(Event.ContinueClick)
            assertTrue(survey.nextEvent() is BaseViewModel.Finish)
            // No further event comes within 2.5 seconds, which covers the rest of the wait, so the
            // second click made no second Finish.
            assertNull(withTimeoutOrNull(2_500) { survey.events.first() })

            val skipped = locator.exitSurveyViewModel(SavedStateHandle())
            skipped.onEvent(Event.SkipClick)
            // Skip must finish within half a second, well under the two-second wait of Continue.
            assertTrue(withTimeoutOrNull(500) { skipped.events.first() } is BaseViewModel.Finish)
        }
        // An empty option list replaces config.json for this server only.
        backend("config" to """{"exitSurveyOptions": []}""").use { server ->
            val survey = ServiceLocator(server.url).exitSurveyViewModel(SavedStateHandle())
            survey.state.first()
            // The failure comes as a ShowError event whose type is TYPE_UNKNOWN.
            val error = survey.nextEvent() as BaseViewModel.ShowError
            assertEquals("TYPE_UNKNOWN", error.error.type)
            // With no options the state never leaves its initial null.
            assertNull(survey.state.value)
        }
    }

    @Test
    fun `a new view model on the same saved state shows the same options checked`() = runBlocking<Unit> {
        backend().use { server ->
            val locator = ServiceLocator(server.url)
            // Both view models are built on this handle; it is what carries the checked options
            // across.
            val handle = SavedStateHandle()
            val survey = locator.exitSurveyViewModel(handle)
            survey.state.await { it is State.Showing }
            // items[1] is noDocument, since items keep the config order tooLong, noDocument,
            // privacy.
            survey.onValueChanged(survey.getFormState().value.sections.single().items[1], "true")

            val recreated = locator.exitSurveyViewModel(handle)
            // The recreated model's flag is already true, because a restored option is checked.
            assertEquals(State.Showing("Continue", "Skip", true), recreated.state.await { it is State.Showing })
            val provider = recreated.getFormProvider()
            // valueFor takes the section id exit_survey and an option id; here only noDocument
            // reads "true".
            assertEquals(listOf("false", "true"), listOf("tooLong", "noDocument").map { provider.valueFor("exit_survey", it) })
        }
    }
}

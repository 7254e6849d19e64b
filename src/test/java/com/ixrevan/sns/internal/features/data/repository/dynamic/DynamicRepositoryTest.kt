/*
 * Checks that ServiceLocator's dynamicRepository caches config and strings when run against a real
 * BackendStub. Also checks that DataKeeper shares one running fetch between callers and keeps its
 * last value when a fetch fails. The first test closes the server halfway through, so any later
 * read can only be answered from memory. The other tests give DataKeeper a hand-written fetch
 * lambda on a StandardTestDispatcher, so nothing runs until the test scheduler advances.
 */
package com.ixrevan.sns.internal.features.data.repository.dynamic

import com.ixrevan.sns.backend
import com.ixrevan.sns.internal.core.ServiceLocator
import com.ixrevan.sns.internal.ff.FeatureFlags
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DynamicRepositoryTest {

    @Test
    fun `config and strings are fetched once, then served from the cache`() = runBlocking<Unit> {
        val server = backend()
        val repository = ServiceLocator(server.url).dynamicRepository
        // The stub config lists three exit-survey options.
        assertEquals(3, repository.getConfig().data?.exitSurveyOptions?.size)
        // The test expects loading the config to have set FeatureFlags; before any update every
        // flag reads off.
        assertTrue(FeatureFlags.writeSystemSettingsCheck().isEnabled())
        assertFalse(FeatureFlags.customCameraSession().isEnabled())
        assertEquals("Skip", repository.getStrings()["sns_exit_survey_action_skip"])
        server.close()
        // With the server closed, a fresh state here must come from the cache, not from a new
        // request.
        assertTrue(repository.getConfig().isFresh())
        assertEquals("Skip", repository.getStrings()["sns_exit_survey_action_skip"])
    }

    @Test
    fun `callers during a running fetch share it`() = runTest {
        var calls = 0
        val gate = CompletableDeferred<Unit>()
        // The fetch counts its calls, then suspends on the gate, so both callers arrive while it
        // is still running.
        val keeper = DataKeeper<Int>(backgroundScope, StandardTestDispatcher(testScheduler), { _, _ ->
            calls++
            gate.await()
            calls
        }, "test")
        val first = async { keeper.getOrThrow(forceRefresh = false) }
        // forceRefresh = true still joins the fetch already in flight; calls staying at 1 below
        // proves no second fetch started.
        val second = async { keeper.getAsResult(forceRefresh = true) }
        // Lets both asyncs reach the keeper before the gate opens; without this the first fetch
        // could finish before the second caller arrives.
        runCurrent()
        gate.complete(Unit)
        assertEquals(1, first.await())
        assertEquals(1, second.await().data)
        assertEquals(1, calls)
    }

    @Test
    fun `a failed fetch keeps the last value in its error state, and getOrThrow throws`() = runTest {
        var failure: IOException? = null
        // The fetch throws whatever failure holds at the time of the call, so setting failure
        // later turns the next refresh into an error.
        val keeper = DataKeeper<String>(backgroundScope, StandardTestDispatcher(testScheduler), { _, _ ->
            failure?.let { throw it }
            "v1"
        }, "test")
        assertEquals("v1", keeper.getOrThrow(forceRefresh = false))
        failure = IOException("down")
        val state = keeper.getAsResult(forceRefresh = true)
        // A failed refresh is reported as not fresh, but it still carries the earlier value v1.
        assertFalse(state.isFresh())
        assertEquals("v1", state.valueOrNull())
        // getOrThrow rethrows the fetch's own exception, the same IOException instance.
        assertEquals(failure, runCatching { keeper.getOrThrow(forceRefresh = true) }.exceptionOrNull())
    }
}

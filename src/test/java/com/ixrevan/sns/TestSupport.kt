/*
 * Helpers for the tests. backend starts a BackendStub on a temporary copy of the stub data, with
 * chosen files swapped or deleted. The two suspend helpers wait at most five seconds for a view
 * model's next event, or for a state that matches a predicate.
 */
package com.ixrevan.sns

import com.ixrevan.sns.backend.BackendStub
import com.ixrevan.sns.core.presentation.base.BaseViewModel
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** BackendStub on a copy of stubs/backend/data, with [files] replaced, or removed where null. */
fun backend(vararg files: Pair<String, String?>): BackendStub {
    // A fresh directory on each call, so one test's edited files never reach another test's
    // server.
    val dir = Files.createTempDirectory("backend").toFile()
    File("stubs/backend/data").copyRecursively(dir)
    for ((name, json) in files) {
        val file = File(dir, "$name.json")
        // Names are given without the .json suffix, so "config" means config.json; deleting a file
        // makes the stub answer 404 for that path.
        if (json == null) file.delete() else file.writeText(json)
    }
    return BackendStub(dir.toPath())
}

/**
 * withTimeout throws when nothing arrives within five seconds, so a missing event fails the test
 * instead of hanging it.
 */
suspend fun BaseViewModel<*, *>.nextEvent(): BaseViewModel.Event = withTimeout(5_000) { events.first() }

suspend fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T = withTimeout(5_000) { first(predicate) }

/*
 * Adds helpers that start collecting a flow in a given scope and return the Job, so the caller can
 * cancel the collection.
 */
package com.ixrevan.sns.internal.core.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The default action ignores each value, so the flow is collected only for its side effects.
 * Actions run one after another.
 */
fun <T> Flow<T>.collectIn(scope: CoroutineScope, action: suspend (T) -> Unit = {}): Job =
    scope.launch { collect { action(it) } }

/**
 * Like [collectIn], but a new value cancels the action still running for the previous one.
 */
fun <T> Flow<T>.collectLatestIn(scope: CoroutineScope, action: suspend (T) -> Unit): Job =
    scope.launch { collectLatest { action(it) } }

/*
 * Backs a read-only property with an entry in a SavedStateHandle.
 */
package com.ixrevan.sns.internal.core.presentation.screen.base

import androidx.lifecycle.SavedStateHandle
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A property kept in [savedStateHandle] under [key], so a view model recreated on the same handle
 * reads the same value. [initialState] is stored on the first read when the handle has none.
 */
class SavedStateDelegate<T : Any>(
    private val savedStateHandle: SavedStateHandle,
    private val key: String,
    private val initialState: T,
) : ReadOnlyProperty<Any?, T> {

    /**
     * A stored null counts as missing and is replaced by initialState. T must be a type the handle
     * can save, or storing it fails.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        savedStateHandle.get<T>(key) ?: initialState.also { savedStateHandle[key] = it }
}

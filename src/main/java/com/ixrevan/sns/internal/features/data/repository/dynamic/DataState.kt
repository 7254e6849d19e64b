/*
 * Models the load state of a cached value, so a reader can still get the last good value after a
 * failed refresh.
 */
package com.ixrevan.sns.internal.features.data.repository.dynamic

/**
 * What a [DataKeeper] holds: nothing yet, a fetched value, or a failed fetch with the value that was
 * there before it.
 */
sealed class DataState<T> {
    abstract val data: T?

    class Empty<T> : DataState<T>() {
        override val data: T? get() = null
    }

    data class Success<T>(override val data: T) : DataState<T>()

    data class Error<T>(override val data: T?, val e: Throwable) : DataState<T>()

    /** Only a successful fetch is fresh. */
    fun isFresh(): Boolean = this is Success

    /**
     * Returns the data in any state: after a failure this is the older value, and it is null only
     * when the state is empty or nothing was kept.
     */
    fun valueOrNull(): T? = data

    /**
     * Unlike valueOrNull, an Error throws its cause even when it still holds older data.
     */
    fun getOrThrow(): T = when (this) {
        is Success -> data
        is Error -> throw e
        is Empty -> throw IllegalStateException("No data")
    }

    companion object {
        fun <T> success(value: T): DataState<T> = Success(value)

        fun <T> error(lastValue: T?, e: Throwable): DataState<T> = Error(lastValue, e)
    }
}

// Stand-in for the RuStore SDK's task (ru.rustore.sdk.core.tasks): a result or an error that its
// listeners get once it is known; a listener added after that gets it at once.
package ru.rustore.sdk.core.tasks

class Task<T> {
    private var done = false
    private var result: T? = null
    private var error: Throwable? = null
    private val successListeners = mutableListOf<(T) -> Unit>()
    private val failureListeners = mutableListOf<(Throwable) -> Unit>()

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (!done) successListeners.add(listener) else if (error == null) listener(result as T)
        return this
    }

    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> {
        if (!done) failureListeners.add(listener) else error?.let(listener)
        return this
    }

    fun setResult(value: T) {
        done = true
        result = value
        successListeners.forEach { it(value) }
    }

    fun setException(throwable: Throwable) {
        done = true
        error = throwable
        failureListeners.forEach { it(throwable) }
    }
}

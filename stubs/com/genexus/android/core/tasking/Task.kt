// Stand-in for the host framework's tasks: execute runs the work at once on the calling thread; the work ends the
// task with onSuccess or onFailure, now or later. A listener added after the end is called at once.
package com.genexus.android.core.tasking

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener<E> {
    fun onFailure(error: E)
}

open class Task<T, E>(val name: String) {
    private val successListeners = mutableListOf<OnSuccessListener<T>>()
    private val failureListeners = mutableListOf<OnFailureListener<E>>()
    private var done = false
    private var result: T? = null
    private var error: E? = null
    var isSuccessful = false
        private set

    fun execute(work: () -> Unit) {
        work()
    }

    @Synchronized
    fun onSuccess(result: T) {
        if (done) return
        done = true
        isSuccessful = true
        this.result = result
        successListeners.forEach { it.onSuccess(result) }
    }

    @Synchronized
    fun onFailure(error: E) {
        if (done) return
        done = true
        this.error = error
        failureListeners.forEach { it.onFailure(error) }
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T, E> {
        if (!done) successListeners.add(listener) else if (isSuccessful) listener.onSuccess(result as T)
        return this
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun addOnFailureListener(listener: OnFailureListener<E>): Task<T, E> {
        if (!done) failureListeners.add(listener) else if (!isSuccessful) listener.onFailure(error as E)
        return this
    }
}

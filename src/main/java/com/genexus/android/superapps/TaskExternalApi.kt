package com.genexus.android.superapps

import com.genexus.android.core.actions.ActionResult
import com.genexus.android.core.externalapi.ExternalApi
import com.genexus.android.core.externalapi.ExternalApiResult
import com.genexus.android.core.tasking.Task

/**
 * An external API whose methods answer with the outcome of a task: its result, or its error as a failure.
 */
abstract class TaskExternalApi : ExternalApi() {

    protected fun <T, E> resultOf(task: Task<T, E>?): ExternalApiResult {
        if (task == null) return ExternalApiResult.FAILURE
        var result: ExternalApiResult? = null
        var waiting = false
        // A task that ends later resumes the waiting action instead.
        val finish = { taskResult: ExternalApiResult ->
            synchronized(this) { if (waiting) resume(taskResult) else result = taskResult }
        }
        task.addOnSuccessListener { finish(ExternalApiResult.success(it)) }
            .addOnFailureListener { finish(ExternalApiResult(ActionResult.FAILURE, it)) }
        synchronized(this) {
            waiting = result == null
            return result ?: ExternalApiResult.SUCCESS_WAIT
        }
    }
}

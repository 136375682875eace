/*
 * Passes an external API result to a JavaScript bridge promise. The return value is taken out of
 * an Expression.Value, an Entity is serialized, and the action result decides between reject and
 * resolve. Both paths settle the promise on the UI thread and do nothing once it is no longer
 * pending, so later callbacks are ignored.
 */
package com.genexus.android.miniapps.web.actions

import com.genexus.android.core.actions.ActionResult
import com.genexus.android.core.base.metadata.expressions.Expression
import com.genexus.android.core.base.model.Entity
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiResult
import com.genexus.android.core.externalapi.IExternalApiResultCallback
import de.andycandy.android.bridge.Promise

class WaitingActionResult(private val promise: Promise<Any>) : IExternalApiResultCallback {

    override fun onExternalApiResult(apiResult: ExternalApiResult?) {
        // A missing result rejects the promise with empty result text.
        if (apiResult == null) {
            failure("")
            return
        }

        // For example, an Expression.Value holding an Entity first yields the Entity, which then
        // becomes the text from serialize(2, false).
        val result = apiResult.returnValue.let { result ->
            when (result) {
                is Expression.Value -> result.value
                else -> result
            }
        }.let { result ->
            when (result) {
                is Entity -> result.serialize(2, false)
                else -> result
            }
        }

        // Any other action result leaves the promise pending.
        when (apiResult.actionResult) {
            ActionResult.FAILURE -> failure(result)
            ActionResult.SUCCESS_CONTINUE, ActionResult.SUCCESS_CONTINUE_NO_REFRESH -> success(result)
            else -> Unit
        }
    }

    private fun failure(result: Any?) {
        // Pending is checked here, before the UI-thread post.
        if (!promise.isPending()) {
            return
        }

        Services.Device.runOnUiThread {
            promise.reject(WebMiniAppMethodFailedException("An error occurred while executing this request with result '$result'"))
        }
    }

    private fun success(result: Any?) {
        if (!promise.isPending()) {
            return
        }

        Services.Device.runOnUiThread {
            // A null result resolves as an empty string; any other value is resolved with its
            // toString text.
            promise.resolve(result?.toString() ?: "")
        }
    }

    private fun Promise<*>.isPending() = state == Promise.State.PENDING
}

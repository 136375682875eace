/*
 * Runs a named method of the super app's native API as a dynamic call action and reports the
 * outcome to an IExternalApiResultCallback. The companion builds the action definition: first the
 * quoted target 'eo:<api name>.<method>', then each argument as a quoted string. execute stores
 * the callback and starts the action. Results reach the callback through onActionResult, either
 * directly or after afterActivityResult has passed an activity result to the computed action.
 */
package com.genexus.android.miniapps.web.actions

import android.content.Intent
import com.genexus.android.core.actions.ActionExecution
import com.genexus.android.core.actions.ActionResult
import com.genexus.android.core.actions.ApiAction
import com.genexus.android.core.actions.CompositeAction
import com.genexus.android.core.actions.DynamicCallAction
import com.genexus.android.core.actions.IActionResultCallback
import com.genexus.android.core.actions.UIContext
import com.genexus.android.core.base.metadata.ActionDefinition
import com.genexus.android.core.base.metadata.ActionParameter
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiResult
import com.genexus.android.core.externalapi.IExternalApiResultCallback
import com.genexus.android.core.superapps.SuperAppApiNotSetException

internal class SuperAppApiNativeAction(uiContext: UIContext, method: String, parameters: List<Any>) :
    DynamicCallAction(uiContext, getActionDefinition(method, parameters), null), IActionResultCallback {

    /**
     * Set by execute; while it is null, results are dropped.
     */
    private var resultCallback: IExternalApiResultCallback? = null

    fun execute(actionResultCallback: IExternalApiResultCallback?) {
        this.resultCallback = actionResultCallback
        ActionExecution(this).executeAction()
    }

    override fun onActionResult(apiResult: ActionResult?) {
        getInnerCompositeActionResult()?.let {
            resultCallback?.onExternalApiResult(it)
        }
    }

    /**
     * Passes the activity result to the computed action, then hands its ActionResult to
     * onActionResult. That method ignores the ActionResult and reads the inner API result instead.
     */
    override fun afterActivityResult(requestCode: Int, resultCode: Int, result: Intent?): ActionResult {
        return computedAction.afterActivityResult(requestCode, resultCode, result).also(::onActionResult)
    }

    private fun getInnerCompositeActionResult(): ExternalApiResult? {
        val compositeAction = (computedAction as? CompositeAction) ?: return null
        // Only a composite with exactly one component is read. Any other shape gives null, and the
        // callback is not called.
        val isOuterActionCompositeAction = compositeAction.components.size == 1
        if (!isOuterActionCompositeAction) {
            return null
        }

        // A result is returned only when the component executed last is an ApiAction.
        return (compositeAction.currentActionExecuted as? ApiAction)?.consumeResult()
    }

    companion object {
        private fun getActionDefinition(method: String, parameters: List<Any>
        ): ActionDefinition {
            // This runs while the superclass argument is being computed, so construction throws
            // SuperAppApiNotSetException when no native API is set.
            val superAppApi = Services.SuperApps.api?.nativeApi ?: throw SuperAppApiNotSetException()

            val actionParams: List<ActionParameter> = buildList {
                add(ActionParameter("'eo:${superAppApi.Name}.$method'"))
                // Each argument is turned into text and single quotes are doubled, so It's becomes
                // 'It''s' and the number 5 becomes '5'.
                parameters.forEach { parameter -> add(ActionParameter("'${"$parameter".replace("'", "''")}'")) }
            }

            return ActionDefinition(null).apply { this.parameters = actionParams }
        }
    }
}

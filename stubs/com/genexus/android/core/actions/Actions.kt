// Stand-in for the host framework's actions: an external API call ('eo:Api.method' with its parameters) runs the
// method of the API registered under that name in ExternalApiFactory; an action that waits for an activity result
// is continued by ActionExecution.continueCurrentFromActivityResult.
package com.genexus.android.core.actions

import android.app.Activity
import android.content.Intent
import com.genexus.android.core.base.metadata.ActionDefinition
import com.genexus.android.core.base.metadata.enums.Connectivity
import com.genexus.android.core.externalapi.ExternalApi
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.externalapi.ExternalApiResult

enum class ActionResult { SUCCESS_CONTINUE, SUCCESS_CONTINUE_NO_REFRESH, SUCCESS_WAIT, FAILURE }

class UIContext(val activity: Activity?, val connectivity: Connectivity) {
    companion object {
        @JvmStatic
        fun base(activity: Activity?, connectivity: Connectivity) = UIContext(activity, connectivity)
    }
}

interface IActionResultCallback {
    fun onActionResult(apiResult: ActionResult?)
}

abstract class Action(val context: UIContext) {
    abstract fun execute(): ActionResult

    open fun afterActivityResult(requestCode: Int, resultCode: Int, result: Intent?): ActionResult = ActionResult.FAILURE
}

/** Runs a method of an external API; its result is kept until consumed. */
class ApiAction(context: UIContext, private val api: ExternalApi, private val method: String, private val parameters: List<Any?>) : Action(context) {
    private var result: ExternalApiResult? = null

    override fun execute(): ActionResult {
        api.onResume = { result = it; ActionExecution.continueCurrent(it.actionResult) }
        return api.execute(method, parameters).also { result = it }.actionResult
    }

    override fun afterActivityResult(requestCode: Int, resultCode: Int, result: Intent?): ActionResult =
        api.afterActivityResult(requestCode, resultCode, result, method).also { this.result = it }.actionResult

    fun consumeResult(): ExternalApiResult? = result.also { result = null }
}

class CompositeAction(context: UIContext, val components: List<Action>) : Action(context) {
    var currentActionExecuted: Action? = null
        private set

    override fun execute(): ActionResult {
        for (component in components) {
            currentActionExecuted = component
            val result = component.execute()
            if (result != ActionResult.SUCCESS_CONTINUE && result != ActionResult.SUCCESS_CONTINUE_NO_REFRESH) return result
        }
        return ActionResult.SUCCESS_CONTINUE
    }

    override fun afterActivityResult(requestCode: Int, resultCode: Int, result: Intent?): ActionResult =
        currentActionExecuted?.afterActivityResult(requestCode, resultCode, result) ?: ActionResult.FAILURE
}

/**
 * A call whose target is given by its first parameter, 'eo:Api.method'; the other parameters are its arguments, each a
 * string literal in quotes, with a quote inside written twice. Throws IllegalStateException when no registered API has
 * that method, IllegalArgumentException for a malformed literal.
 */
open class DynamicCallAction(context: UIContext, definition: ActionDefinition, parameters: Any?) : Action(context) {
    val computedAction: Action

    init {
        val values = definition.parameters.map { literal(it.value) }
        val target = values.firstOrNull()?.removePrefix("eo:") ?: throw IllegalStateException("No call target")
        val apiName = target.substringBeforeLast('.')
        val method = target.substringAfterLast('.')
        val api = ExternalApiFactory.createInstance(apiName)
        check(api != null && api.hasMethod(method)) { "External API method '$target' not found" }
        computedAction = CompositeAction(context, listOf(ApiAction(context, api, method, values.drop(1))))
    }

    override fun execute(): ActionResult = computedAction.execute()

    override fun afterActivityResult(requestCode: Int, resultCode: Int, result: Intent?): ActionResult =
        computedAction.afterActivityResult(requestCode, resultCode, result)

    private fun literal(expression: String): String {
        val text = expression.removeSurrounding("'")
        require(text != expression && !text.replace("''", "").contains('\'')) { "Malformed expression $expression" }
        return text.replace("''", "'")
    }
}

class ActionExecution(private val action: Action) {
    fun executeAction() {
        val result = action.execute()
        if (result == ActionResult.SUCCESS_WAIT) current = action
        else (action as? IActionResultCallback)?.onActionResult(result)
    }

    companion object {
        private var current: Action? = null

        /** Continues the waiting action after its external API answered. */
        internal fun continueCurrent(result: ActionResult) {
            (current?.also { current = null } as? IActionResultCallback)?.onActionResult(result)
        }

        @JvmStatic
        fun continueCurrentFromActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            current?.also { current = null }?.afterActivityResult(requestCode, resultCode, data)
        }
    }
}

object WorkWithAction {
    /** The extra with a panel's results, one per parameter. */
    const val EXTRA_RESULT = "WorkWithResult"

    @JvmStatic
    fun getWorkWithResultFromIntent(data: Intent?): List<*> = data?.getSerializableExtra(EXTRA_RESULT) as? List<*> ?: emptyList<Any>()
}

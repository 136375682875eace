// Stand-in for the host framework's external APIs: each is registered by name and runs its methods by name.
package com.genexus.android.core.externalapi

import android.content.Intent
import com.genexus.android.core.actions.ActionResult

class ExternalApiResult(val actionResult: ActionResult, val returnValue: Any?) {
    companion object {
        @JvmField val SUCCESS_CONTINUE = ExternalApiResult(ActionResult.SUCCESS_CONTINUE, null)
        @JvmField val SUCCESS_WAIT = ExternalApiResult(ActionResult.SUCCESS_WAIT, null)
        @JvmField val FAILURE = ExternalApiResult(ActionResult.FAILURE, null)

        @JvmStatic
        fun success(value: Any?) = ExternalApiResult(ActionResult.SUCCESS_CONTINUE, value)
    }
}

fun interface IExternalApiResultCallback {
    fun onExternalApiResult(apiResult: ExternalApiResult?)
}

abstract class ExternalApi {
    private val handlers = HashMap<String, (List<Any?>) -> ExternalApiResult>()

    /** Set by the running action: where a method that answered SUCCESS_WAIT gives its result. */
    var onResume: ((ExternalApiResult) -> Unit)? = null

    protected fun resume(result: ExternalApiResult) {
        onResume?.invoke(result)
    }

    protected fun addMethodHandler(name: String, handler: (List<Any?>) -> ExternalApiResult) {
        handlers[name.lowercase()] = handler
    }

    fun hasMethod(name: String) = handlers.containsKey(name.lowercase())

    fun execute(method: String, parameters: List<Any?>): ExternalApiResult =
        handlers[method.lowercase()]?.invoke(parameters) ?: ExternalApiResult.FAILURE

    open fun afterActivityResult(requestCode: Int, resultCode: Int, result: Intent?, method: String): ExternalApiResult = ExternalApiResult.FAILURE
}

class ExternalApiDefinition(val name: String, val apiClass: Class<out ExternalApi>)

object ExternalApiFactory {
    private val definitions = HashMap<String, ExternalApiDefinition>()

    @JvmStatic
    fun addApi(definition: ExternalApiDefinition) {
        definitions[definition.name.lowercase()] = definition
    }

    @JvmStatic
    fun getDefinition(name: String): ExternalApiDefinition? = definitions[name.lowercase()]

    @JvmStatic
    fun createInstance(name: String): ExternalApi? = getDefinition(name)?.apiClass?.getDeclaredConstructor()?.newInstance()
}

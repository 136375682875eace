/*
 * Passes JavaScript calls from a web mini app to the super app API and answers them through
 * promises. call picks a path by API kind. A native API runs a SuperAppApiNativeAction that
 * settles the promise through WaitingActionResult. A GX API turns the JavaScript arguments into
 * expression values and runs the method's action, which either resolves at once or, on WAIT, parks
 * the promise in deferredCall until afterActivityResult settles and clears it. Both GX outcomes
 * shape their outputs with fixOutputParameters.
 */
package com.genexus.android.miniapps.web.javascript

import android.app.Activity
import android.content.Intent

import com.genexus.android.core.actions.ActionExecution
import com.genexus.android.core.actions.UIContext
import com.genexus.android.core.actions.WorkWithAction
import com.genexus.android.core.base.metadata.DataItem
import com.genexus.android.core.base.metadata.StructureDataType
import com.genexus.android.core.base.metadata.StructureDefinition
import com.genexus.android.core.base.metadata.VariableDefinition
import com.genexus.android.core.base.metadata.VariableDefinitionList
import com.genexus.android.core.base.metadata.enums.Connectivity
import com.genexus.android.core.base.metadata.expressions.Expression
import com.genexus.android.core.base.metadata.expressions.ExpressionValueBridge
import com.genexus.android.core.base.metadata.superapp.api.SuperAppMethod
import com.genexus.android.core.base.metadata.types.IStructuredDataType
import com.genexus.android.core.base.model.Entity
import com.genexus.android.core.base.model.EntityFactory
import com.genexus.android.core.base.model.EntityList
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.SuperAppApiNotSetException
import com.genexus.android.miniapps.web.actions.DeferredSuperAppWebCall
import com.genexus.android.miniapps.web.actions.ISuperAppApiContinuation
import com.genexus.android.miniapps.web.actions.SuperAppApiNativeAction
import com.genexus.android.miniapps.web.actions.WaitingActionResult
import com.genexus.android.miniapps.web.actions.WebMiniAppMethodFailedException

import de.andycandy.android.bridge.CallType
import de.andycandy.android.bridge.DefaultJSInterface
import de.andycandy.android.bridge.NativeCall
import de.andycandy.android.bridge.Promise

class SuperAppNativeInterface(
    internal val activity: Activity,
    objectName: String
) : DefaultJSInterface(objectName), ISuperAppApiContinuation {
    /**
     * Holds the one GX call waiting for an activity result. It is set in call on WAIT and cleared
     * at the end of afterActivityResult, and a second waiting call replaces the first.
     */
    internal var deferredCall: DeferredSuperAppWebCall? = null

    @NativeCall(CallType.FULL_PROMISE)
    fun call(method: String, parameters: ArrayList<Any>): Promise<Any> {
        return doInBackground { promise: Promise<Any> ->
            val api = Services.SuperApps.api
                ?: throw SuperAppApiNotSetException()
            api.let {
                val context = UIContext.base(activity, Connectivity.Online)
                when (api.isNative) {
                    true -> {
                        // The native action constructor throws IllegalStateException for a method
                        // it cannot resolve. The call logs it, rejects with the method name and
                        // returns so nothing else runs.
                        val action = try {
                            SuperAppApiNativeAction(context, method, parameters)
                        } catch (e: IllegalStateException) {
                            Services.Log.error(e)
                            promise.reject(IllegalArgumentException("Method $method not found: ${e.message}"))
                            return@doInBackground
                        }
                        val callback = WaitingActionResult(promise)
                        action.execute(callback)
                    }
                    false -> {
                        if (api.isGx) {
                            val superAppMethod = api.gxApi?.getMethod(method)
                            if (superAppMethod == null) {
                                Services.Log.error("Super App API method '$method' not found")
                                promise.reject(IllegalArgumentException("Method $method not found"))
                                return@doInBackground
                            }

                            val action = superAppMethod.getAction(context)

                            // The gxApi!! holds here because getMethod on it just returned a
                            // non-null method.
                            val inputParameters = getInputParameters(superAppMethod, api.gxApi!!.variables, parameters)
                            val result = action.execute(inputParameters)
                            // WAIT leaves the promise unsettled. It is stored with the method and
                            // arguments so afterActivityResult can finish it.
                            if (result == Expression.Value.WAIT) {
                                deferredCall = DeferredSuperAppWebCall(superAppMethod, parameters, promise)
                                return@doInBackground
                            }
                            // Failure is judged by the value's type, not by identity, so any
                            // FAIL-typed result rejects.
                            if (result.type == Expression.Value.FAIL.type) {
                                promise.reject(WebMiniAppMethodFailedException("Super App method execution failed"))
                                return@doInBackground
                            }

                            // With fromUI false, string outputs are not parsed as JSON.
                            val outputParameters = fixOutputParameters(getOutputParametersForNonUIAction(superAppMethod, action.originalData, api.gxApi?.variables), false)
                            promise.resolve(outputParameters)
                        } else {
                            throw IllegalStateException("Unknown Super App API")
                        }
                    }
                }
            }
        }
    }

    /**
     * A native API hands the result to ActionExecution. A GX API settles deferredCall: any code
     * other than RESULT_OK rejects; otherwise the WorkWith results become outputs with fromUI
     * true, so JSON strings among them are parsed. With no API or no pending call it throws before
     * deferredCall is cleared.
     */
    override fun afterActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        val api = Services.SuperApps.api
            ?: throw SuperAppApiNotSetException()
        when (api.isNative) {
            true -> {
                ActionExecution.continueCurrentFromActivityResult(activity, requestCode, resultCode, data)
            }
            false -> {
                if (api.isGx) {
                    val call = deferredCall
                        ?: throw IllegalStateException("Unknown return point as Promise is not set")
                    if (resultCode != Activity.RESULT_OK) {
                        call.promise.reject(WebMiniAppMethodFailedException("Super App method execution failed"))
                    } else {
                        val wwResults = WorkWithAction.getWorkWithResultFromIntent(data)
                        val outParameters = getOutputParametersForUIAction(call.method, wwResults, api.gxApi?.variables)
                        val result = fixOutputParameters(outParameters, true)
                        call.promise.resolve(result)
                    }
                } else {
                    throw IllegalStateException("Unknown Super App API")
                }
            }
        }
        deferredCall = null
    }

    /**
     * Builds one value per declared parameter, in declaration order, reading the JavaScript array
     * at the same index. Output slots are filled with the variable's empty value. Example:
     * parameters (a in, b out, c in) with ["x", 0, [{k:1}]] give "x", b's empty value, and an
     * EntityList of one entity for c. An empty array returns an empty list even when the method
     * declares parameters.
     */
    internal fun getInputParameters(
        method: SuperAppMethod,
        variables: VariableDefinitionList,
        parameters: List<Any?>
    ): List<Expression.Value> {
        if (parameters.isEmpty()) {
            return emptyList()
        }

        val result = ArrayList<Expression.Value>()
        for ((index, parameter) in method.definition.parameters.withIndex()) {
            val variableName = parameter.name
            val variableDefinition = variables.get(variableName)
            var value = if (parameter.isInput) parameters[index] else variableDefinition?.emptyValue
            if (parameter.isInput) {
                when (value) {
                    //In case value is javascript array, we convert it in a Entity list
                    is List<*> -> {
                        val list = EntityList()
                        // Items are typed as SDT. Map items become entities of the variable's
                        // structure, and any other item is dropped with a warning.
                        list.itemType = Expression.Type.SDT
                        value.forEach {
                            when (it) {
                                is Map<*, *> -> list.add(parseMap(it, variableDefinition))
                                else -> Services.Log.warning("Skipping $it parsing as it is not a key-value map")
                            }
                        }
                        value = list
                    }
                    //In case value is javascript assoc object, we convert it in a Entity
                    is Map<*, *> -> value = parseMap(value, variableDefinition)
                    else -> { /* Do nothing */ }
                }
            }

            // A null value keeps its slot as the variable's empty value, so every following value stays in place.
            val expressionValue = Expression.Value.newValue(value ?: variableDefinition?.emptyValue)
            // The variable definition travels with the value; it is null when the super app
            // declares no variable of that name.
            expressionValue.definition = variableDefinition
            result.add(expressionValue)
        }

        return result
    }

    /**
     * Uses the structure of the variable's StructureDataType, or the empty structure when there is
     * no definition or the base type is something else. Keys are stringified and values set as
     * given; nested maps and lists are not converted here.
     */
    private fun parseMap(map: Map<*, *>, def: VariableDefinition?): Entity {
        val sdt = def?.baseType as? StructureDataType
        val sdtStructure = sdt?.structure ?: StructureDefinition.EMPTY
        val entity = EntityFactory.newEntity(sdtStructure)
        map.forEach {
            entity.setProperty(it.key.toString(), it.value)
        }
        return entity
    }

    /**
     * Reads each output by name from the action's data after it ran. It returns null when that
     * entity is empty or nothing is an output, and fixOutputParameters turns null into an empty
     * string.
     */
    internal fun getOutputParametersForNonUIAction(method: SuperAppMethod, originalData: Entity, superAppVariables: VariableDefinitionList?): List<WebOutputParameter>? {
        val outParameters =  method.definition.parameters.filter { it.isOutput }
        if (originalData.isEmpty() || outParameters.isEmpty()) {
            return null
        }

        val result = ArrayList<WebOutputParameter>()
        for (parameter in outParameters) {
            val parameterName = parameter.name
            val value = originalData.getProperty(parameterName)
            val variableDefinition = superAppVariables?.get(parameterName)
            result.add(WebOutputParameter(variableDefinition, parameterName, value))
        }

        return result
    }

    /**
     * WorkWith results are indexed over all declared parameters, not just outputs: for (a in, b
     * out), b is outParameters[1].
     */
    private fun getOutputParametersForUIAction(
        method: SuperAppMethod,
        outParameters: List<*>,
        superAppVariables: VariableDefinitionList?
    ): List<WebOutputParameter>? {
        val parameters = method.definition.parameters
        val outParametersCount = parameters.count { it.isOutput }
        if (outParametersCount == 0) {
            return null
        }

        val result = ArrayList<WebOutputParameter>()
        for ((i, parameter) in parameters.withIndex()) {
            if (!parameter.isOutput) {
                continue
            }

            val parameterName = parameter.name
            val value = outParameters[i]
            val variableDefinition = superAppVariables?.get(parameterName)
            result.add(WebOutputParameter(variableDefinition, parameterName, value))
        }

        return result
    }

    /**
     * A null or empty list gives an empty string, and one output gives its value alone. Several
     * outputs give an array in declaration order, so two outputs give a two-element array.
     */
    internal fun fixOutputParameters(outputParameters: List<WebOutputParameter>?, fromUI: Boolean): Any {
        if (outputParameters == null || outputParameters.isEmpty()) {
            return ""
        }

        if (outputParameters.size == 1) {
            val parameter = outputParameters[0]
            return fixOutputParameter(parameter, fromUI)
        }

        val result = ArrayList<Any?>()
        for (parameter in outputParameters) {
            result.add(fixOutputParameter(parameter, fromUI))
        }

        return result.toTypedArray()
    }

    private fun fixOutputParameter(outputParameter: WebOutputParameter, fromUI: Boolean): Any {
        // A null output value also becomes an empty string.
        val value = outputParameter.value ?: return ""

        val definition = outputParameter.definition
        return fixOutputParameterValue(value, definition, fromUI)
    }

    /**
     * Recurses so that every entity, on its own or inside a list, ends up as serialized text.
     */
    private fun fixOutputParameterValue(result: Any, dataItem: DataItem?, fromUI: Boolean): Any {
        if (result is Entity) {
            return result.serialize(2, false).toString()
        }

        if (result is EntityList) {
            val finalResult = ArrayList<Any?>()
            // Each item goes through this same method, so a list becomes an array of JSON strings.
            for (entity in result) {
                val jsonResult = fixOutputParameterValue(entity, dataItem, fromUI)
                finalResult.add(jsonResult)
            }

            return finalResult.toTypedArray()
        }

        val type = dataItem?.baseType
        // For UI actions, JSON strings are turned into entities (or entity lists)
        if (result is String && fromUI) {
            val structure = (type as? IStructuredDataType)?.structure
            // The string is first tried as a collection, whose nodes become entities in a list
            // that is converted again. If that fails, it is tried as a single object. Entities use
            // the empty structure when the type is not structured.
            val nodes = Services.Serializer.createCollection(result)
            if (nodes != null) {
                val list = EntityList(structure ?: StructureDefinition.EMPTY)
                list.itemType = Expression.Type.SDT

                for (node in nodes) {
                    val entity = nodeToEntity(node, structure)
                    list.addEntity(entity)
                }

                return fixOutputParameterValue(list, dataItem, true)
            }

            val node = Services.Serializer.createNode(result)
            if (node != null) {
                val entity = nodeToEntity(node, structure)
                return fixOutputParameterValue(entity, dataItem, true)
            }
        }

        // Without a type, values pass through unchanged, including UI strings that parsed as
        // neither form.
        if (type == null) {
            return result
        }

        // Otherwise the value is converted from entity format to the expression value of the
        // item's basic type, and its raw value is returned.
        val basicType = ExpressionValueBridge.convertBasicTypeToExpressionType(type)
        return ExpressionValueBridge.convertEntityFormatToValue(basicType, result, dataItem).value
    }

    /**
     * Copies each top-level property of a parsed node onto a new entity of the given structure or
     * the empty one.
     */
    private fun nodeToEntity(node: INodeObject, definition: StructureDefinition?): Entity {
        val sdt = definition ?: StructureDefinition.EMPTY
        val entity = EntityFactory.newEntity(sdt)
        val propertyNames = node.names()
        for (propertyName in propertyNames) {
            val propertyValue = node.get(propertyName)
            entity.setProperty(propertyName, propertyValue)
        }

        return entity
    }
}

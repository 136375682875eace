// Stand-in for the host framework's Super App API: a GX API read from metadata, or a native one (an external object
// of the super app). GX methods run the super app's own objects that the host registers by name in
// SuperAppMethod.implementations.
package com.genexus.android.core.base.metadata.superapp.api

import com.genexus.android.core.actions.UIContext
import com.genexus.android.core.base.metadata.ActionDefinition
import com.genexus.android.core.base.metadata.ObjectParameterDefinition
import com.genexus.android.core.base.metadata.StructureDefinition
import com.genexus.android.core.base.metadata.VariableDefinitionList
import com.genexus.android.core.base.metadata.expressions.Expression
import com.genexus.android.core.base.model.Entity
import com.genexus.android.core.base.services.superapps.ISuperAppsApiMock

class SuperAppApi private constructor(val gxApi: GXSuperAppApiDefinition?, val nativeApi: NativeSuperAppApi?) {
    private var mock: ISuperAppsApiMock? = null

    constructor(gxApi: GXSuperAppApiDefinition) : this(gxApi, null)
    constructor(nativeApi: NativeSuperAppApi) : this(null, nativeApi)

    val isGx: Boolean get() = gxApi != null
    val isNative: Boolean get() = nativeApi != null

    fun getMock(): ISuperAppsApiMock? = mock

    fun setMock(mock: ISuperAppsApiMock?) {
        this.mock = mock
    }
}

/** A native Super App API: the name of the super app's external object that implements it. */
class NativeSuperAppApi(val Name: String)

class GXSuperAppApiDefinition(
    val methods: List<SuperAppMethod>,
    val events: List<SuperAppMethod.Event>,
    val variables: VariableDefinitionList
) {
    fun getMethod(name: String): SuperAppMethod? = methods.firstOrNull { it.definition.name.equals(name, ignoreCase = true) }
}

class SuperAppMethod(val definition: Definition, val implementation: Implementation) {
    class Definition(val name: String, val parameters: List<ObjectParameterDefinition>)
    class Implementation(val name: String, val parameters: List<ObjectParameterDefinition>)
    class Event(val name: String?, val mode: String?, val action: ActionDefinition)

    fun getAction(context: UIContext): Action = Action(context)

    /**
     * Runs the implementing object: values are given in the order of the definition's parameters and passed to the
     * object under its own parameter names; after the run, originalData holds every parameter under the
     * definition's names.
     */
    inner class Action(val context: UIContext) {
        val originalData = Entity(StructureDefinition.EMPTY)

        fun execute(values: List<Expression.Value>): Expression.Value {
            val run = implementations[implementation.name] ?: return Expression.Value.FAIL
            val data = Entity(StructureDefinition.EMPTY)
            implementation.parameters.forEachIndexed { index, parameter -> data.setProperty(parameter.name, values.getOrNull(index)?.value) }
            val result = run(data)
            definition.parameters.forEachIndexed { index, parameter ->
                implementation.parameters.getOrNull(index)?.let { originalData.setProperty(parameter.name, data.getProperty(it.name)) }
            }
            return result
        }
    }

    companion object {
        /** The super app's objects by name: each gets its parameters and answers a value, FAIL or WAIT. */
        @JvmField
        val implementations = HashMap<String, (Entity) -> Expression.Value>()
    }
}

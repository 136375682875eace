/*
 * Parses the superapp.api metadata into a super app API and installs it as Services.SuperApps.api.
 * load gets the file through the overridable getSuperAppApiFileObject and turns each entry of the
 * api node's mappings into a method that pairs an external definition with an implementation. It
 * then reads the events, each with its chained actions, and the variables, and wraps all three in
 * one GXSuperAppApiDefinition. Subclasses change only the source of the file.
 */
package com.genexus.android.superapps.api.metadata

import android.content.Context
import com.genexus.android.core.base.metadata.ActionDefinition
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.ObjectParameterDefinition
import com.genexus.android.core.base.metadata.VariableDefinition
import com.genexus.android.core.base.metadata.VariableDefinitionList
import com.genexus.android.core.base.metadata.loader.MetadataLoadStep
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.metadata.loader.WorkWithMetadataLoader
import com.genexus.android.core.base.metadata.superapp.api.GXSuperAppApiDefinition
import com.genexus.android.core.base.metadata.superapp.api.SuperAppApi
import com.genexus.android.core.base.metadata.superapp.api.SuperAppMethod
import com.genexus.android.core.base.metadata.superapp.api.SuperAppMethod.Definition
import com.genexus.android.core.base.metadata.superapp.api.SuperAppMethod.Event
import com.genexus.android.core.base.metadata.superapp.api.SuperAppMethod.Implementation
import com.genexus.android.core.base.serialization.INodeCollection
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.base.services.Services

/**
 * app and context are used only by the default file lookup in getSuperAppApiFileObject.
 */
open class SuperAppApiLoadStep constructor(private val app: GenexusApplication,
                                           private val context: Context) : MetadataLoadStep {

    companion object {
        private const val FILE_SUPERAPP_API = "superapp.api"
    }

    override fun load() {

        // A missing file or api node ends the load quietly and leaves any API already in Services
        // as it was.
        val superAppFile = getSuperAppApiFileObject() ?: return
        val fileApi = superAppFile.getNode("api") ?: return

        val superAppMethods = ArrayList<SuperAppMethod>()

        // Without a mappings collection the step returns here as well, so events and variables
        // alone never produce an API.
        fileApi.getCollection("mappings")?.let { fileApiMappings ->

            fileApiMappings.forEach {

                val definition = readDefinition(it)
                val implementation = readImplementation(it)

                // Each mapping must yield a name for both sides. One bad mapping throws and aborts
                // the whole load, so a partial API is never installed.
                if (definition != null && implementation != null)
                    superAppMethods.add(SuperAppMethod(definition, implementation))
                else {
                    throw IllegalArgumentException("Super App API definition is invalid")
                }
            }
        } ?: return

        val superAppEvents = ArrayList<Event>()
        superAppFile.getCollection("events")?.let { events ->

            if (events.length() > 0) {

                events.forEach {

                    val eventName = it.optString("@name")
                    val eventMode = it.optString("@mode")
                    val eventActions = it.optCollection("action")

                    // This unnamed placeholder stays as the event's action when its action
                    // collection is empty.
                    var eventAction = ActionDefinition(null)

                    // The first action becomes the event's action and takes the event's name, and
                    // later ones are appended to its nextActions in order. For example, three
                    // action nodes give one action with two next actions.
                    eventActions.forEachIndexed { index, actionNode ->

                        val eventActionDef = WorkWithMetadataLoader.readAction(null, actionNode)

                        if (index == 0) {
                            eventAction = eventActionDef.apply {
                                name = eventName
                            }
                        } else {
                            eventAction.nextActions.add(eventActionDef)
                        }
                    }

                    superAppEvents.add(Event(eventName, eventMode, eventAction))
                }
            }
        }

        val superAppVariables = readVariables(superAppFile.getCollection("variables"))
        val gxApi = GXSuperAppApiDefinition(superAppMethods, superAppEvents, superAppVariables)
        // The API is replaced only after every mapping and event has been read without throwing.
        Services.SuperApps.api = SuperAppApi(gxApi)
    }

    protected open fun getSuperAppApiFileObject(): INodeObject? {
        // The flag passed to getDefinition comes from whether the API installed before this load
        // is native. It is false when no API has been set yet.
        val isNativeApi = Services.SuperApps.api?.isNative ?: false
        return MetadataLoader.getDefinition(context, FILE_SUPERAPP_API, app, isNativeApi)
    }

    private fun readDefinition(mapping: INodeObject?): Definition? {

        val fileDefinition = mapping?.getNode("external")
        val methodName = getMethodName(fileDefinition) ?: return null
        val methodParams = getMethodParameters(fileDefinition) ?: emptyList()

        return Definition(methodName, methodParams)
    }

    /**
     * Reads the implementation node in the same way as readDefinition, with the same null and
     * empty-list rules.
     */
    private fun readImplementation(mapping: INodeObject?): Implementation? {

        val fileImplementation = mapping?.getNode("implementation")
        val methodName = getMethodName(fileImplementation) ?: return null
        val methodParams = getMethodParameters(fileImplementation) ?: emptyList()

        return Implementation(methodName, methodParams)
    }

    /**
     * A null collection gives an empty list; otherwise each node becomes one variable definition,
     * in file order.
     */
    private fun readVariables(variablesNode: INodeCollection?): VariableDefinitionList {
        val variables = VariableDefinitionList()
        if (variablesNode==null) return variables
        for (variableNode in variablesNode) {
            val variable = VariableDefinition(variableNode)
            variables.add(variable)
        }
        return variables
    }
    private fun getMethodName(node: INodeObject?): String? {
        return node?.getString("@name")
    }

    /**
     * Returns null when the node or its parameters collection is missing, and callers turn that
     * into an empty list.
     */
    private fun getMethodParameters(node: INodeObject?): List<ObjectParameterDefinition>? {

        val methodParameters = ArrayList<ObjectParameterDefinition>()

        return node?.getCollection("parameters")?.let { parameters ->

            parameters.forEach {

                // A parameter without @name is skipped, and the remaining parameters are still
                // read.
                val paramName = it.getString("@name") ?: return@forEach
                val paramAccess = it.optInt("@access")

                methodParameters.add(ObjectParameterDefinition(paramName, paramAccess))
            }
            // This return leaves getMethodParameters from inside the let lambda, which Kotlin
            // allows because let is inline.
            return methodParameters
        }
    }
}

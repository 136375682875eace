// Stand-in for the host framework's metadata definitions: what the load steps read, kept by kind and name.
package com.genexus.android.core.base.metadata

import com.genexus.android.core.base.metadata.types.IStructuredDataType
import com.genexus.android.core.base.model.Entity
import com.genexus.android.core.base.serialization.INodeObject

class ApplicationDefinition {
    var isLoaded = false
    var isLoadingMetadata = false
    val objects = LinkedHashMap<String, Any>()

    fun put(kind: String, name: String, definition: Any) {
        objects["$kind:${name.lowercase()}"] = definition
    }

    fun get(kind: String, name: String): Any? = objects["$kind:${name.lowercase()}"]

    fun getView(name: String): IViewDefinition? = get(KIND_VIEW, name) as? IViewDefinition

    companion object {
        const val KIND_VIEW = "view"
    }
}

interface IViewDefinition {
    val name: String
}

class ViewDefinition(override val name: String, val node: INodeObject) : IViewDefinition

class ActionParameter(val value: String)

class ActionDefinition(val node: INodeObject?) {
    var name: String? = node?.optString("@name")
    var parameters: List<ActionParameter> = node?.optCollection("parameters")?.map { ActionParameter(it.optString("@value") ?: "") } ?: emptyList()
    val nextActions: MutableList<ActionDefinition> = mutableListOf()
}

/** Access: 0 in-out, 1 in, 2 out. */
class ObjectParameterDefinition(val name: String, val access: Int) {
    val isInput: Boolean get() = access != ACCESS_OUT
    val isOutput: Boolean get() = access != ACCESS_IN

    companion object {
        const val ACCESS_IN = 1
        const val ACCESS_OUT = 2
    }
}

open class DataType(val name: String)

class StructureDefinition(val name: String) {
    companion object {
        @JvmField val EMPTY = StructureDefinition("")
    }
}

class StructureDataType(override val structure: StructureDefinition) : DataType(structure.name), IStructuredDataType

open class DataItem(val name: String, open val baseType: DataType?)

/** A variable node: "@name", "@type" (Character, Numeric, Boolean or SDT) and, for an SDT, its "@sdt" name. */
class VariableDefinition(node: INodeObject) : DataItem(node.getString("@name") ?: "", readType(node)) {
    val emptyValue: Any?
        get() = when (val type = baseType) {
            is StructureDataType -> Entity(type.structure)
            else -> when (type?.name) {
                "Numeric" -> 0
                "Boolean" -> false
                else -> ""
            }
        }

    companion object {
        private fun readType(node: INodeObject): DataType? {
            val type = node.optString("@type") ?: return null
            if (type != "SDT") return DataType(type)
            return StructureDataType(StructureDefinition(node.optString("@sdt") ?: ""))
        }
    }
}

class VariableDefinitionList : ArrayList<VariableDefinition>() {
    fun get(name: String): VariableDefinition? = firstOrNull { it.name.equals(name, ignoreCase = true) }
}

// Stand-in for the host framework's entities: SDT and BC values as property maps.
package com.genexus.android.core.base.model

import com.genexus.android.core.base.metadata.StructureDefinition
import com.genexus.android.core.base.metadata.expressions.Expression
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.base.serialization.NodeObject
import org.json.JSONArray
import org.json.JSONObject

open class Entity(val structure: StructureDefinition) {
    private val properties = LinkedHashMap<String, Any?>()

    fun getProperty(name: String): Any? = properties[name]

    fun setProperty(name: String, value: Any?) {
        properties[name] = value
    }

    fun isEmpty(): Boolean = properties.isEmpty()

    /** The entity as JSON; level and withMetadata are kept for the callers' form. */
    fun serialize(level: Short, withMetadata: Boolean): INodeObject = NodeObject(toJson())

    internal fun toJson(): JSONObject = JSONObject().also { json ->
        properties.forEach { (name, value) -> json.put(name, toJsonValue(value)) }
    }

    private fun toJsonValue(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Entity -> value.toJson()
        is Iterable<*> -> JSONArray().also { array -> value.forEach { array.put(toJsonValue(it)) } }
        else -> value
    }
}

object EntityFactory {
    @JvmStatic
    fun newEntity(structure: StructureDefinition): Entity = Entity(structure)
}

class EntityList(val structure: StructureDefinition) : ArrayList<Entity>() {
    var itemType: Expression.Type? = null

    constructor() : this(StructureDefinition.EMPTY)

    fun addEntity(entity: Entity) {
        add(entity)
    }
}

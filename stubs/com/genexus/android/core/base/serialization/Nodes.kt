// Stand-in for the host framework's metadata nodes: JSON objects and arrays read from metadata files.
package com.genexus.android.core.base.serialization

import org.json.JSONArray
import org.json.JSONObject

interface INodeObject {
    fun names(): List<String>
    fun get(name: String): Any?
    fun getString(name: String): String?
    fun optString(name: String): String?
    fun optInt(name: String): Int
    fun getNode(name: String): INodeObject?
    fun getCollection(name: String): INodeCollection?
    fun optCollection(name: String): INodeCollection
}

interface INodeCollection : Iterable<INodeObject> {
    fun length(): Int
}

class NodeObject(val json: JSONObject) : INodeObject {
    override fun names(): List<String> = json.keys().asSequence().toList()

    override fun get(name: String): Any? = when (val value = json.opt(name)) {
        is JSONObject -> NodeObject(value)
        is JSONArray -> NodeCollection(value)
        JSONObject.NULL -> null
        else -> value
    }

    override fun getString(name: String): String? = optString(name)

    override fun optString(name: String): String? = if (json.has(name) && !json.isNull(name)) json.get(name).toString() else null

    override fun optInt(name: String): Int = json.optInt(name)

    override fun getNode(name: String): INodeObject? = json.optJSONObject(name)?.let { NodeObject(it) }

    override fun getCollection(name: String): INodeCollection? = when (val value = json.opt(name)) {
        is JSONArray -> NodeCollection(value)
        // A single object stands for a collection of one.
        is JSONObject -> NodeCollection(JSONArray().put(value))
        else -> null
    }

    override fun optCollection(name: String): INodeCollection = getCollection(name) ?: NodeCollection(JSONArray())

    override fun toString(): String = json.toString()
}

class NodeCollection(val json: JSONArray) : INodeCollection {
    override fun length(): Int = json.length()

    override fun iterator(): Iterator<INodeObject> =
        (0 until json.length()).mapNotNull { json.optJSONObject(it)?.let { node -> NodeObject(node) } }.iterator()

    override fun toString(): String = json.toString()
}

// Stand-in for the host framework's expression values.
package com.genexus.android.core.base.metadata.expressions

import com.genexus.android.core.base.metadata.DataItem
import com.genexus.android.core.base.metadata.DataType
import com.genexus.android.core.base.model.Entity
import com.genexus.android.core.base.model.EntityList

class Expression {
    enum class Type { STRING, NUMERIC, BOOLEAN, SDT, UNKNOWN, WAIT, FAIL }

    class Value(val type: Type, value: Any?) {
        val value: Any = value ?: ""
        var definition: DataItem? = null

        override fun toString(): String = value.toString()

        companion object {
            @JvmField val WAIT = Value(Type.WAIT, null)
            @JvmField val FAIL = Value(Type.FAIL, null)

            @JvmStatic
            fun newValue(value: Any?): Value = Value(
                when (value) {
                    is String -> Type.STRING
                    is Number -> Type.NUMERIC
                    is Boolean -> Type.BOOLEAN
                    is Entity, is EntityList -> Type.SDT
                    else -> Type.UNKNOWN
                }, value
            )
        }
    }
}

object ExpressionValueBridge {
    @JvmStatic
    fun convertBasicTypeToExpressionType(type: DataType?): Expression.Type = when (type?.name) {
        "Numeric" -> Expression.Type.NUMERIC
        "Boolean" -> Expression.Type.BOOLEAN
        "Character", "VarChar", "LongVarChar" -> Expression.Type.STRING
        null -> Expression.Type.UNKNOWN
        else -> Expression.Type.SDT
    }

    /** Converts a value in entity format (as stored or as text) to a value of the given type. */
    @JvmStatic
    fun convertEntityFormatToValue(type: Expression.Type, value: Any?, dataItem: DataItem?): Expression.Value = Expression.Value(
        type, when (type) {
            Expression.Type.NUMERIC -> value as? Number ?: value.toString().toBigDecimalOrNull() ?: value
            Expression.Type.BOOLEAN -> value as? Boolean ?: value.toString().toBoolean()
            Expression.Type.STRING -> value?.toString()
            else -> value
        }
    ).also { it.definition = dataItem }
}

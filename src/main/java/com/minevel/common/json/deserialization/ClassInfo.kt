package com.minevel.common.json.deserialization

import com.minevel.common.MinevelException
import com.minevel.common.json.DeserializeInterface
import com.minevel.common.json.JsonExclude
import com.minevel.common.json.JsonName
import com.minevel.common.json.ValueSerializer
import com.minevel.common.json.customSerializer
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaField
import org.json.JSONObject

/**
 * Reads the constructor of a class once: each parameter's JSON key (JsonName or its own name),
 * its CustomSerializer and DeserializeInterface target. JsonExclude parameters are never read
 * from JSON, so they keep their defaults.
 */
class ClassInfo<T : Any>(cls: KClass<T>) {
    private val className = cls.qualifiedName

    /**
     * Without a primary constructor, the only constructor is used, as for Java classes; several
     * constructors and no primary one throw.
     */
    private val constructor = (cls.primaryConstructor ?: cls.constructors.singleOrNull()
        ?: throw MinevelException("Class $className has no primary constructor"))
        .apply { isAccessible = true }

    private class Param(
        val parameter: KParameter,
        val jsonName: String,
        val serializer: ValueSerializer<*>?,
        val targetClass: KClass<*>?
    )

    /**
     * A parameter is matched to the property of the same name. Without such a property, no
     * annotation is read and the parameter's own name is the key.
     */
    private val params = constructor.parameters.mapNotNull { parameter ->
        val field = cls.memberProperties.find { it.name == parameter.name }?.javaField
        if (field?.isAnnotationPresent(JsonExclude::class.java) == true) return@mapNotNull null
        Param(
            parameter,
            field?.getAnnotation(JsonName::class.java)?.name ?: parameter.name
                ?: throw MinevelException("Class $className has a parameter without name"),
            field?.customSerializer(),
            field?.getAnnotation(DeserializeInterface::class.java)?.targetClass
        )
    }

    /**
     * Keys with no matching parameter are ignored; a missing key leaves the default, or null for a
     * nullable parameter without one, and throws for any other.
     */
    fun createInstance(json: JSONObject): T {
        val arguments = HashMap<KParameter, Any?>()
        for (param in params) {
            if (!json.has(param.jsonName)) continue
            val value = json.get(param.jsonName)
            arguments[param.parameter] = try {
                if (param.serializer != null) {
                    // A custom serializer gets Kotlin null for a JSON null.
                    param.serializer.fromJsonValue(if (value == JSONObject.NULL) null else value)
                } else {
                    jsonToValue(value, param.parameter.type, param.targetClass)
                }
            } catch (e: MinevelException) {
                // Each level adds its key and class as a prefix, for example "price of shop.Item:
                // Expected Int, was abc".
                throw MinevelException("${param.jsonName} of $className: ${e.message}")
            }
        }
        // JsonExclude parameters are checked here too: one without a default gets null, or throws
        // when it is not nullable.
        for (parameter in constructor.parameters) {
            // When left out of callBy, an optional parameter takes its Kotlin default.
            if (parameter in arguments || parameter.isOptional) continue
            if (!parameter.type.isMarkedNullable) {
                throw MinevelException("Missing value for ${parameter.name} of $className")
            }
            arguments[parameter] = null
        }
        return constructor.callBy(arguments)
    }
}

/*
 * Field annotation that names a ValueSerializer class for that field.
 */
package com.minevel.common.json

import kotlin.reflect.KClass

@Target(AnnotationTarget.FIELD)
annotation class CustomSerializer(
    val serializerClass: KClass<out ValueSerializer<*>>
)

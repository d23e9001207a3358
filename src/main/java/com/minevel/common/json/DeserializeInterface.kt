package com.minevel.common.json

import kotlin.reflect.KClass

/**
 * This can be applied to interface/abstract class properties to allow in-built deserialization of
 * a class that implements the interface.
 */
@Target(AnnotationTarget.FIELD)
annotation class DeserializeInterface(
        /* The target implementing class */
        val targetClass: KClass<out Any>
)

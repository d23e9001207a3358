package com.minevel.common.json.deserialization

import java.io.Reader
import kotlin.reflect.KClass

/** Same as deserialize(this, targetClass); its own file facade keeps the JVM signatures apart. */
fun <T : Any> Reader.deserialize(targetClass: KClass<T>): T = deserialize(this, targetClass)

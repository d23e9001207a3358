package com.minevel.common.json.deserialization

import kotlin.reflect.KClass

class ClassInfoCache {
    /**
     * Unsynchronized map, so concurrent get calls need outside locking.
     */
    private val cacheData = mutableMapOf<KClass<*>, ClassInfo<*>>()

    /**
     * Builds ClassInfo once per class reference and reuses it afterwards.
     */
    @Suppress("UNCHECKED_CAST") // It is safe to assume this from the data structure
    fun <T : Any> get(cls: KClass<T>): ClassInfo<T> =
        cacheData.getOrPut(cls) { ClassInfo(cls) } as ClassInfo<T>
}

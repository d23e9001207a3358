package com.minevel.common.json.deserialization

import reflect.ClassReference

class ClassInfoCache {
    /**
     * Unsynchronized map, so concurrent get calls need outside locking.
     */
    private val cacheData = mutableMapOf<ClassReference<*>, ClassInfo<*>>()

    /**
     * Builds ClassInfo once per class reference and reuses it afterwards.
     */
    @Suppress("UNCHECKED_CAST") // It is safe to assume this from the data structure
    fun <T : Any> get(cls: ClassReference<T>): ClassInfo<T> =
        cacheData.getOrPut(cls) { ClassInfo(cls) } as ClassInfo<T>
}

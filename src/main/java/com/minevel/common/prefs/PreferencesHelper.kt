/*
 * Wraps a named SharedPreferences store from a PreferencesFactory with typed reads and chained
 * writes for String, Int, Boolean, Float and Long. Writes are collected by the inner Editor, which
 * hands itself back to the outer persist, where the constructor's PersistStrategy picks a
 * synchronous commit or an asynchronous apply. The store is fetched from the factory again on
 * every access, and a null store makes reads return null or the fallback and makes persist return
 * false.
 */
package com.minevel.common.prefs

import android.content.SharedPreferences
import android.util.Log
import kotlin.reflect.KClass

/**
 * A helper for get/set shared preferences.
 *
 */
class PreferencesHelper(private val name: String, private val factory: PreferencesFactory, private val persistStrategy: PersistStrategy = PersistStrategy.COMMIT) {
    enum class PersistStrategy {
        COMMIT,
        APPLY,
    }

    companion object {
        val LOG_TAG = PreferencesHelper::class.java.simpleName
    }

    /**
     * A null editor, which comes from a missing store, turns every change into a no-op.
     */
    inner class Editor(val editor: SharedPreferences.Editor?) {
        operator fun <T> set(key: String, value: T?): Editor {
            // A null value removes the key, and any type beyond the five supported ones throws
            // RuntimeException.
            when (value) {
                null -> remove(key)
                is String -> editor?.putString(key, value)
                is Int -> editor?.putInt(key, value)
                is Boolean -> editor?.putBoolean(key, value)
                is Float -> editor?.putFloat(key, value)
                is Long -> editor?.putLong(key, value)
                else -> throw RuntimeException("Value type not supported: $key => ${value!!.javaClass}")
            }
            return this
        }

        fun remove(key: String): Editor {
            editor?.remove(key)
            return this
        }

        fun clear(): Editor {
            editor?.clear()
            return this
        }

        fun persist(): Boolean {
            return this@PreferencesHelper.persist(this)
        }
    }

    private val prefs: SharedPreferences?
        get() {
            return factory.getSharedPreferences(name)
        }

    private fun persist(editor: Editor): Boolean {
        val prefsEditor = editor.editor ?: return false
        try {
            when (persistStrategy) {
                PersistStrategy.COMMIT -> {
                    val result = prefsEditor.commit()
                    if (!result) {
                        Log.e(LOG_TAG, "Failed to commit shared preferences")
                    }
                    return result
                }
                PersistStrategy.APPLY -> {
                    prefsEditor.apply()
                }
            }
            return true
        } catch (e: Exception) {
            // Any exception from commit or apply is logged and reported as false rather than
            // thrown.
            Log.e(LOG_TAG, "Failed to persist shared preferences", e)
            return false
        }
    }

    fun edit() = Editor(prefs?.edit())

    inline operator fun <reified T : Any> get(key: String): T? {
        return get(key, T::class)
    }

    /**
     * The fallback's runtime class picks the getter, and the fallback also serves as the default
     * for a missing key; an unsupported fallback type such as Double throws RuntimeException,
     * which is not caught here.
     */
    fun <T: Any>get(key: String, fallback: T): T {
        val prefs = prefs ?: return fallback
        try {
            val realValue =
                when (fallback::class) {
                    String::class -> prefs.getString(key, fallback as String)
                    Int::class -> prefs.getInt(key, fallback as Int)
                    Boolean::class -> prefs.getBoolean(key, fallback as Boolean)
                    Float::class -> prefs.getFloat(key, fallback as Float)
                    Long::class -> prefs.getLong(key, fallback as Long)
                    else -> {
                        throw RuntimeException("Value type not supported: $key => ${fallback::class}")
                    }
                }
            return realValue as T
        } catch (e: ClassCastException) {
            set(key, fallback)
            // A stored value of another type makes the getter throw ClassCastException, and the
            // key is then overwritten with the fallback, so a String "5" read with fallback 0 is
            // replaced by 0 and 0 is returned.
            return fallback
        }
    }

    operator fun <T : Any> get(key: String, kClass: KClass<T>): T? {
        val prefs = prefs ?: return null
        // Checking presence first means the 0, false and null defaults below are never returned
        // for an absent key.
        if (!prefs.contains(key)) {
            return null
        }
        val realValue =
            try {
                when (kClass) {
                    String::class -> prefs.getString(key, null) as T
                    Int::class -> prefs.getInt(key, 0)
                    Boolean::class -> prefs.getBoolean(key, false)
                    Float::class -> prefs.getFloat(key, 0f)
                    Long::class -> prefs.getLong(key, 0)
                    else -> {
                        throw RuntimeException("Value type not supported: $key => $kClass")
                    }
                }
            } catch (e: ClassCastException) {
                // A type mismatch yields null and, unlike the fallback variant, leaves the stored
                // value untouched.
                null
            }
        return realValue as T?
    }

    fun remove(key: String): Boolean {
        return edit().remove(key).persist()
    }

    fun clear(): Boolean {
        return edit().clear().persist()
    }

    /**
     * The Boolean from persist is dropped, so the caller never learns whether the write succeeded.
     */
    operator fun <T> set(key: String, value: T) {
        edit().set(key, value).persist()
    }
}

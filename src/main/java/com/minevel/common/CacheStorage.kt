/*
 * Caches typed values in a private SharedPreferences file. Each key holds a JSON string with the
 * value, the simple name of its runtime class and an absolute expiry time in milliseconds. Every
 * put method goes through one writer that stamps the expiry and type. Every getter reads through
 * getCache and then checks that the stored type name matches the class of the value read back.
 */
package com.minevel.common

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

open class CacheStorage(application: Application) {
    private val sharedPreferences: SharedPreferences = application.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE)

    // Returns the stored entry, or null if it is missing, unreadable or expired (unless force is set)
    private fun getCache(key: String, force: Boolean): JSONObject? {
        return try {
            val stored = sharedPreferences.getString(key, null) ?: return null
            val json = JSONObject(stored)
            // isNull is also true when the value field is absent, so force cannot bring back an
            // entry without a value.
            if (json.isNull(VALUE_KEY)) {
                return null
            }
            if (force) {
                return json
            }
            // A missing or non-numeric expireAt throws JSONException, which is caught below and
            // turns into null.
            val expireAt = json.getLong(EXPIRATION_KEY)
            // The comparison is strict, so an entry whose expireAt equals the current millisecond
            // is still returned.
            if (expireAt < System.currentTimeMillis()) {
                return null
            }
            json
        } catch (exception: ClassCastException) {
            null
        } catch (exception: JSONException) {
            null
        }
    }

    /**
     * Returns defValue when there is no live entry, and throws ClassCastException when the entry
     * exists but holds another type.
     */
    @JvmOverloads
    fun getBoolean(
        key: String,
        defValue: Boolean? = null,
        force: Boolean = false,
    ): Boolean? {
        val cache = getCache(key, force) ?: return defValue
        return try {
            // JSONObject coerces the string "true" here, but an entry written by putString has the
            // type "String", so validateType rejects it.
            val value = cache.getBoolean(VALUE_KEY)
            val type = cache.getString(TYPE_KEY)
            validateType(value, type)
            value
        } catch (exception: JSONException) {
            // Rethrowing JSON errors as ClassCastException gives callers one exception type for
            // every kind of mismatch.
            throw ClassCastException(exception.message)
        }
    }

    @JvmOverloads
    fun getInt(
        key: String,
        defValue: Int? = null,
        force: Boolean = false,
    ): Int? {
        val cache = getCache(key, force) ?: return defValue
        return try {
            // A value stored with putLong(5) reads back as Integer 5, but the stored type is
            // "Long", so the read fails.
            val value = cache.getInt(VALUE_KEY)
            val type = cache.getString(TYPE_KEY)
            validateType(value, type)
            value
        } catch (exception: JSONException) {
            throw ClassCastException(exception.message)
        }
    }

    @JvmOverloads
    fun getJSONObject(
        key: String,
        defValue: JSONObject? = null,
        force: Boolean = false,
    ): JSONObject? {
        val cache = getCache(key, force) ?: return defValue
        return try {
            val value = cache.getJSONObject(VALUE_KEY)
            val type = cache.getString(TYPE_KEY)
            validateType(value, type)
            value
        } catch (exception: JSONException) {
            throw ClassCastException(exception.message)
        }
    }

    @JvmOverloads
    fun getLong(
        key: String,
        defValue: Long? = null,
        force: Boolean = false,
    ): Long? {
        val cache = getCache(key, force) ?: return defValue
        return try {
            val value = cache.getLong(VALUE_KEY)
            val type = cache.getString(TYPE_KEY)
            validateType(value, type)
            value
        } catch (exception: JSONException) {
            throw ClassCastException(exception.message)
        }
    }

    @JvmOverloads
    fun getString(key: String, defValue: String? = null, force: Boolean = false): String? {
        val cache = getCache(key, force) ?: return defValue
        return try {
            // getString coerces any value, for example Int 5 to "5", so only the type check
            // catches the mismatch.
            val value = cache.getString(VALUE_KEY)
            val type = cache.getString(TYPE_KEY)
            validateType(value, type)
            value
        } catch (exception: JSONException) {
            throw ClassCastException(exception.message)
        }
    }

    private fun put(key: String, value: Any, expireSeconds: Int) {
        val json = JSONObject()
        // Multiplying by a Long avoids Int overflow. For example, 60 seconds gives now + 60000 ms.
        // Zero or negative seconds give an entry that unforced reads drop once the clock passes
        // expireAt.
        val expireAt = System.currentTimeMillis() + expireSeconds * 1000L
        json.put(EXPIRATION_KEY, expireAt)
        json.put(VALUE_KEY, value)
        // The boxed class name, for example "Integer" for putInt, is what the getters compare
        // against.
        json.put(TYPE_KEY, value.javaClass.simpleName)
        val edit = sharedPreferences.edit()
        edit.putString(key, json.toString())
        // apply updates the in-memory preferences at once and writes to disk in the background.
        edit.apply()
    }

    fun putBoolean(key: String, value: Boolean, expireSeconds: Int) {
        put(key, value, expireSeconds)
    }

    fun putInt(key: String, value: Int, expireSeconds: Int) {
        put(key, value, expireSeconds)
    }

    fun putJSONObject(key: String, value: JSONObject, expireSeconds: Int) {
        put(key, value, expireSeconds)
    }

    fun putLong(key: String, value: Long, expireSeconds: Int) {
        put(key, value, expireSeconds)
    }

    fun putString(key: String, value: String, expireSeconds: Int) {
        put(key, value, expireSeconds)
    }

    fun remove(key: String) {
        val edit = sharedPreferences.edit()
        edit.remove(key)
        edit.apply()
    }

    /**
     * Removes every entry in this cache's preferences file, expired or not.
     */
    fun clear() {
        val edit = sharedPreferences.edit()
        edit.clear()
        edit.apply()
    }

    private fun validateType(value: Any, type: String) {
        val trueType = value.javaClass.simpleName
        if (trueType != type) {
            throw ClassCastException("Value $value of type $type cannot be converted to $trueType")
        }
    }

    companion object {
        private const val NAMESPACE = "minevel_cache_storage"

        private const val EXPIRATION_KEY = "expireAt"
        private const val TYPE_KEY = "type"
        private const val VALUE_KEY = "value"
    }
}

/*
 * Wraps one named SharedPreferences file. Writes go to a single, lazily created editor; apply()
 * commits it and then drops it, so later writes start a fresh one. clearBuffers discards pending
 * changes, and clear discards them and also wipes the stored file. Each getter catches
 * ClassCastException and returns the caller's default.
 */
package io.qualetor.wificamera.content

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences with buffered writes: puts and removes collect in one editor until apply();
 * clearBuffers() drops them. Reads of a key stored with another type give the default.
 */
class SafeSharedPreferences(context: Context, name: String) {

    private val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private var editor: SharedPreferences.Editor? = null

    private fun edit(): SharedPreferences.Editor {
        if (editor == null) editor = preferences.edit()
        return editor!!
    }

    fun put(key: String, value: String) { edit().putString(key, value) }
    fun put(key: String, value: Int) { edit().putInt(key, value) }
    fun put(key: String, value: Long) { edit().putLong(key, value) }
    fun put(key: String, value: Float) { edit().putFloat(key, value) }
    /**
     * A double is kept as its 64-bit pattern in a long, so it must be read back with getDouble;
     * getLong on the same key returns the raw bits.
     */
    fun put(key: String, value: Double) { edit().putLong(key, value.toRawBits()) }
    fun put(key: String, value: Boolean) { edit().putBoolean(key, value) }
    fun remove(key: String) { edit().remove(key) }

    fun apply() {
        editor?.apply()
        editor = null
    }

    fun clearBuffers() {
        editor = null
    }

    fun clear() {
        editor = null
        // The pending editor is dropped first, so buffered writes are lost rather than applied
        // after the clear.
        preferences.edit().clear().apply()
    }

    /**
     * get() throws ClassCastException when the key holds another type, and this turns that into
     * the default.
     */
    private inline fun <T> read(def: T, get: () -> T): T {
        return try {
            get()
        } catch (e: ClassCastException) {
            def
        }
    }

    fun getString(key: String, def: String?): String? = read(def) { preferences.getString(key, def) }
    fun getInt(key: String, def: Int): Int = read(def) { preferences.getInt(key, def) }
    fun getLong(key: String, def: Long): Long = read(def) { preferences.getLong(key, def) }
    fun getFloat(key: String, def: Float): Float = read(def) { preferences.getFloat(key, def) }
    fun getBoolean(key: String, def: Boolean): Boolean = read(def) { preferences.getBoolean(key, def) }
    /**
     * contains is checked first because getLong needs a long default, and reading a missing key as
     * 0 would give 0.0 instead of def.
     */
    fun getDouble(key: String, def: Double): Double =
        read(def) { if (preferences.contains(key)) Double.fromBits(preferences.getLong(key, 0)) else def }
}

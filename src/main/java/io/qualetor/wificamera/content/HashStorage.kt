/*
 * Wraps a SafeSharedPreferences store with typed getters and two ways to write. The top-level put
 * and remove methods call apply after each single change. A Buffer from buffer() chains several
 * put and remove calls and leaves the single apply to the caller. Buffers are inner objects, so
 * each writes to this same store. Calling clear on a Buffer calls clearBuffers, while the outer
 * clear calls clear.
 */
package io.qualetor.wificamera.content

import android.content.Context

class HashStorage(private val mSafeSharedPreferences: SafeSharedPreferences) {

    /**
     * Builds the store from a context and a key, then delegates to the primary constructor.
     */
    constructor(context: Context, key: String) : this(SafeSharedPreferences(context, key)) {}

    fun buffer(): Buffer {
        return Buffer()
    }

    /**
     * Because the constructor is internal, code outside the module gets a Buffer only through
     * buffer().
     */
    inner class Buffer internal constructor() {

        fun put(key: String, `val`: String): Buffer {
            mSafeSharedPreferences.put(key, `val`)
            // Returning this lets calls chain, for example buffer().put(a, 1).remove(b).apply().
            return this
        }

        fun put(key: String, `val`: Int): Buffer {
            mSafeSharedPreferences.put(key, `val`)
            return this
        }

        fun put(key: String, `val`: Long): Buffer {
            mSafeSharedPreferences.put(key, `val`)
            return this
        }

        fun put(key: String, `val`: Float): Buffer {
            mSafeSharedPreferences.put(key, `val`)
            return this
        }

        fun put(key: String, `val`: Double): Buffer {
            mSafeSharedPreferences.put(key, `val`)
            return this
        }

        fun put(key: String, `val`: Boolean): Buffer {
            mSafeSharedPreferences.put(key, `val`)
            return this
        }

        fun remove(key: String): Buffer {
            mSafeSharedPreferences.remove(key)
            return this
        }

        /**
         * The only place a Buffer calls apply; its put and remove methods never do.
         */
        fun apply() {
            mSafeSharedPreferences.apply()
        }

        fun clear() {
            mSafeSharedPreferences.clearBuffers()
        }
    }

    fun clear() {
        mSafeSharedPreferences.clear()
    }

    /**
     * The one-argument getters pass 0, 0, 0f, 0.0 or false to the store as the default.
     */
    fun getInt(key: String): Int {
        return mSafeSharedPreferences.getInt(key, 0)
    }

    fun getInt(key: String, def: Int): Int {
        return mSafeSharedPreferences.getInt(key, def)
    }

    fun getLong(key: String): Long {
        return mSafeSharedPreferences.getLong(key, 0)
    }

    fun getLong(key: String, def: Long): Long {
        return mSafeSharedPreferences.getLong(key, def)
    }

    fun getFloat(key: String): Float {
        return mSafeSharedPreferences.getFloat(key, 0f)
    }

    fun getFloat(key: String, def: Float): Float {
        return mSafeSharedPreferences.getFloat(key, def)
    }

    fun getDouble(key: String): Double {
        return mSafeSharedPreferences.getDouble(key, 0.0)
    }

    fun getDouble(key: String, def: Double): Double {
        return mSafeSharedPreferences.getDouble(key, def)
    }

    fun getBoolean(key: String): Boolean {
        return mSafeSharedPreferences.getBoolean(key, false)
    }

    fun getBoolean(key: String, def: Boolean): Boolean {
        return mSafeSharedPreferences.getBoolean(key, def)
    }

    fun getString(key: String): String {
        // The non-null assertion throws if the store returns null here.
        return mSafeSharedPreferences.getString(key, "")!!
    }

    fun put(key: String, `val`: Int) {
        mSafeSharedPreferences.put(key, `val`)
        // Each single write gets its own apply call; use buffer() to group several writes under
        // one.
        mSafeSharedPreferences.apply()
    }

    fun put(key: String, `val`: Long) {
        mSafeSharedPreferences.put(key, `val`)
        mSafeSharedPreferences.apply()
    }

    fun put(key: String, `val`: String) {
        mSafeSharedPreferences.put(key, `val`)
        mSafeSharedPreferences.apply()
    }

    fun put(key: String, `val`: Float) {
        mSafeSharedPreferences.put(key, `val`)
        mSafeSharedPreferences.apply()
    }

    fun put(key: String, `val`: Double) {
        mSafeSharedPreferences.put(key, `val`)
        mSafeSharedPreferences.apply()
    }

    fun put(key: String, `val`: Boolean) {
        mSafeSharedPreferences.put(key, `val`)
        mSafeSharedPreferences.apply()
    }

    fun remove(key: String) {
        mSafeSharedPreferences.remove(key)
        mSafeSharedPreferences.apply()
    }
}

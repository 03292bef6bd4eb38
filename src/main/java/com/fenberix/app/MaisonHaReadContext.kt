/*
 * Wraps a Context so that any SharedPreferences obtained through it reads the real stored values
 * but cannot change them. Reads go to the underlying instance through Kotlin delegation, and only
 * edit() is replaced.
 */
package com.fenberix.app

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences

// Exposes preferences read-only: every edit is silently discarded.
internal class MaisonHaReadContext(context: Context) : ContextWrapper(context) {
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences {
        val delegate = super.getSharedPreferences(name, mode)
        return object : SharedPreferences by delegate {
            // Each call returns a new editor whose setters return the editor itself for chaining
            // and record nothing, so no staged change ever reaches the delegate or its listeners.
            override fun edit(): SharedPreferences.Editor = object : SharedPreferences.Editor {
                override fun putString(key: String?, value: String?): SharedPreferences.Editor = this
                override fun putStringSet(key: String?, values: MutableSet<String>?): SharedPreferences.Editor = this
                override fun putInt(key: String?, value: Int): SharedPreferences.Editor = this
                override fun putLong(key: String?, value: Long): SharedPreferences.Editor = this
                override fun putFloat(key: String?, value: Float): SharedPreferences.Editor = this
                override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor = this
                override fun remove(key: String?): SharedPreferences.Editor = this
                override fun clear(): SharedPreferences.Editor = this
                // Reports success, so a caller that checks commit() carries on as if the write had
                // happened.
                override fun commit(): Boolean = true
                override fun apply() = Unit
            }
        }
    }
}

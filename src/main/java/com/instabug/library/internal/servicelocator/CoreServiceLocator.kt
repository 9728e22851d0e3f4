package com.instabug.library.internal.servicelocator

import java.util.prefs.Preferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object CoreServiceLocator {
    /**
     * The core prefs are kept in one node of the JVM's persisted user preferences.
     */
    private val corePrefs: Preferences by lazy { Preferences.userRoot().node("com/instabug/library/core") }

    /**
     * Each call makes a new delegate over the same node, so two properties built from the same
     * spec share one stored value.
     */
    fun <T> corePref(spec: PrefSpec<T>): ReadWriteProperty<Any?, T> = CorePref(corePrefs, spec)

    private class CorePref<T>(private val prefs: Preferences, private val spec: PrefSpec<T>) :
        ReadWriteProperty<Any?, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(spec) {
            // The default's runtime type picks the typed getter, so a Float pref needs a Float
            // default. With an Int default, a stored "20.5" fails to parse and the default comes
            // back.
            when (default) {
                is Boolean -> prefs.getBoolean(key, default)
                is Int -> prefs.getInt(key, default)
                is Long -> prefs.getLong(key, default)
                is Float -> prefs.getFloat(key, default)
                else -> prefs.get(key, default.toString())
            } as T
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // The typed getters read back the string form of each value.
            prefs.put(spec.key, value.toString())
            // Flushing on every write persists the value at once, so a new store in this process
            // or a later one reads it.
            prefs.flush()
        }
    }
}

package com.instabug.library.internal.servicelocator

/**
 * A core pref: the key it is kept under and the value it reads before it is first written.
 */
class PrefSpec<T>(val key: String, val default: T)

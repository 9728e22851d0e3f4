/*
 * Joins a message with the throwable's class name and message text.
 */
package com.instabug.library.util.extenstions

fun constructErrorMessage(message: String, throwable: Throwable): String =
    "$message: ${throwable.javaClass.name}: ${throwable.message}"

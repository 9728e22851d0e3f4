/*
 * Logs an error with its throwable at SEVERE under a logger named by the tag.
 */
package com.instabug.library.util

import java.util.logging.Level
import java.util.logging.Logger

object InstabugSDKLogger {
    fun e(tag: String, message: String, throwable: Throwable) {
        Logger.getLogger(tag).log(Level.SEVERE, message, throwable)
    }
}

package com.instabug.library.core

import com.instabug.library.util.InstabugSDKLogger

object InstabugCore {
    /**
     * Reports a non-fatal error. There is no reporting backend here, so the report is recorded
     * in the SDK's log under its own tag.
     */
    fun reportError(throwable: Throwable, message: String) {
        // This tag is the logger name that reports go to, and listeners attach to this exact name.
        InstabugSDKLogger.e("IBG-NonFatal", message, throwable)
    }
}

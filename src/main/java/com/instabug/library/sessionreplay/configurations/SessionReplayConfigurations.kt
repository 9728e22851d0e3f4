/*
 * Declares what the session replay settings store answers: values from a remote JSON config
 * through handleNewConfig, repro modes through handle, and switches set from SDK code.
 * Availability getters give the remote side, and the Sdk or SDK accessors give the local switch.
 * In the tests, each plain isXEnabled check is true only when both sides are.
 */
package com.instabug.library.sessionreplay.configurations

interface SessionReplayConfigurations {
    fun getSamplingRate(): Int

    fun getMaxLogs(): Int

    fun getScreenshotsCompressionQuality(): Float

    fun getSrSyncInterval(): Int

    fun getMaxSessionSize(): Float

    fun getMaxScreenshotsSizePerSession(): Float

    fun getLastSyncTime(): Long

    fun isMonitoringAvailable(): Boolean

    fun getReproProxyAuthId(): Int

    fun isSrAvailable(): Boolean

    fun isDependOnSessionV3(): Boolean

    fun isUserStepsEnabledSdk(): Boolean

    fun isNetworkLogsEnabledSdk(): Boolean

    fun isReproEnabled(): Boolean

    fun getMaxSdkSize(): Float

    fun isIbgLogsEnabledSdk(): Boolean

    /**
     * In the tests, NETWORK_LOG and IBG_LOG read limits from the config's top level, and any other
     * type gets Int.MAX_VALUE.
     */
    fun getLimitForLogType(logType: String): Int

    fun isIbgLogsAvailable(): Boolean

    fun setSessionReplayEnabledSdk(enabled: Boolean)

    fun isNetworkLogsEnabled(): Boolean

    fun isReproScreenShotsEnabledSDK(): Boolean

    fun isReproStepsEnabledSDK(): Boolean

    fun setNetworkLogsEnabledSdk(enabled: Boolean)

    fun setIbgLogsEnabledSdk(enabled: Boolean)

    fun isReproStepsEnabledRemote(): Boolean

    fun isUserStepsEnabled(): Boolean

    fun isIbgLogsEnabled(): Boolean

    fun setReproStepsEnabledSDK(enabled: Boolean)

    fun setUserStepsEnabledSdk(enabled: Boolean)

    fun setReproScreenShotsEnabledSDK(enabled: Boolean)

    fun setReproScreenshotsAvailable(available: Boolean)

    fun isReproScreenshotsEnabled(): Boolean

    fun isUserStepsAvailable(): Boolean

    fun isNetworkLogsAvailable(): Boolean

    fun isReproScreenshotsAvailable(): Boolean

    fun isReproStepsEnabled(): Boolean

    fun isScreenshotsEnabledRemote(): Boolean

    fun getInternalSessionLinkPrefix(): String?

    fun handle(modesMap: Map<out Any, Any>)

    /**
     * Takes the raw JSON text. The tests expect malformed text to be reported and to leave stored
     * values unchanged.
     */
    fun handleNewConfig(newConfig: String)

    fun setLastSyncTime(time: Long)
}

/*
 * Keeps the session replay configuration in two kinds of state. Server-driven values live in
 * properties that delegate to objects from CoreServiceLocator.corePref. SDK-side and remote
 * toggles are plain fields that start as true on every new instance. handleNewConfig parses a JSON
 * string: it applies the log character limits from the root object first, then copies each key of
 * the nested "session_replay" object into its delegated property. handle applies a mode map to
 * both the remote and SDK repro flags. The combined getters AND a server availability value with
 * the matching SDK toggle, so both must be true.
 */
package com.instabug.library.sessionreplay.configurations

import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.sessionreplay.SessionReplayPrefSpecs
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

class SessionReplayConfigurationsStore : SessionReplayConfigurations {
    private val srAvailablePref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.srAvailable())
    /**
     * Reads and writes of every ...Value property go through the matching ...Pref object by Kotlin
     * property delegation; no value is cached in this class.
     */
    private var srAvailableValue by srAvailablePref
    /**
     * This is a plain in-memory switch with no preference behind it, so each new instance starts
     * at true whatever was set before; the other ...EnabledSdk fields work the same way.
     */
    private var sessionReplayEnabledSdk = true
    private val srSyncIntervalPref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.srSyncInterval())
    private var srSyncIntervalValue by srSyncIntervalPref
    private val networkLogsAvailablePref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.networkLogsAvailable())
    private var networkLogsAvailableValue by networkLogsAvailablePref
    private var networkLogsEnabledSdk = true
    private val networkLogLimitPref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.networkLogLimit())
    private var networkLogLimitValue by networkLogLimitPref
    private val ibgLogsAvailablePref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.ibgLogsAvailable())
    private var ibgLogsAvailableValue by ibgLogsAvailablePref
    private var ibgLogsEnabledSdk = true
    private val ibgLogsLimitPref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.ibgLogsLimit())
    private var ibgLogsLimitValue by ibgLogsLimitPref
    private val userStepsAvailablePref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.userStepsAvailable())
    private var userStepsAvailableValue by userStepsAvailablePref
    private var userStepsEnabledSdk = true
    private val reproScreenshotsAvailablePref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.reproScreenshotsAvailable())
    private var reproScreenshotsAvailableValue by reproScreenshotsAvailablePref
    /**
     * This is written only by handle through setReproScreenshotsEnabledRemote, and
     * isReproScreenshotsEnabled does not read it.
     */
    private var screenshotsEnabledRemote = true
    private val screenshotsCompressionQualityPref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.screenshotsCompressionQuality())
    private var screenshotsCompressionQualityValue by screenshotsCompressionQualityPref
    /**
     * This is written only by handle through setReproStepsEnabledRemote and is read back only by
     * isReproStepsEnabledRemote.
     */
    private var reproStepsEnabledRemote = true
    private val maxSdkSizePref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.maxSdkSize())
    private var maxSdkSizeValue by maxSdkSizePref
    private val maxLogsPref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.maxLogs())
    private var maxLogsValue by maxLogsPref
    private val samplingRatePref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.samplingRate())
    private var samplingRateValue by samplingRatePref
    private val maxSessionSizePref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.maxSessionSize())
    private var maxSessionSizeValue by maxSessionSizePref
    private val maxScreenshotsSizePref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.maxScreenshotsSizePerSession())
    private var maxScreenshotsSizeValue by maxScreenshotsSizePref
    private val lastSyncTimePref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.lastSyncTime())
    private var lastSyncTimeValue by lastSyncTimePref
    private val monitoringAvailablePref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.monitoringAvailable())
    private var monitoringAvailableValue by monitoringAvailablePref
    private var reproStepsEnabledSdk = true
    private var reproScreenShotsEnabledSdk = true
    private val dependOnSessionV3Pref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.dependOnSessionV3())
    private var dependOnSessionV3Value by dependOnSessionV3Pref
    private val internalSessionLinkPrefixPref = CoreServiceLocator.corePref(SessionReplayPrefSpecs.internalSessionLinkPrefix())
    private var internalSessionLinkPrefixValue by internalSessionLinkPrefixPref


    override fun getSamplingRate(): Int = samplingRateValue

    override fun getMaxLogs(): Int = maxLogsValue

    /**
     * The value comes from "screenshots_compression", read as a double and narrowed to Float; it
     * is 0.25 when the key is missing.
     */
    override fun getScreenshotsCompressionQuality(): Float = screenshotsCompressionQualityValue

    /**
     * The unit is minutes, as stored by setSrSyncInterval.
     */
    override fun getSrSyncInterval(): Int = srSyncIntervalValue


    override fun getMaxSessionSize(): Float = maxSessionSizeValue

    override fun getMaxScreenshotsSizePerSession(): Float = maxScreenshotsSizeValue

    /**
     * Config parsing never writes this; only setLastSyncTime does.
     */
    override fun getLastSyncTime(): Long = lastSyncTimeValue

    override fun isMonitoringAvailable(): Boolean = monitoringAvailableValue

    /**
     * Returns the constant 3 regardless of any stored state.
     */
    override fun getReproProxyAuthId() = 3

    override fun isSrAvailable(): Boolean = srAvailableValue


    override fun isDependOnSessionV3(): Boolean = dependOnSessionV3Value

    override fun isUserStepsEnabledSdk(): Boolean = userStepsEnabledSdk

    override fun isNetworkLogsEnabledSdk(): Boolean = networkLogsEnabledSdk

    /**
     * Both the SDK switch and the server "enabled" flag must be true. For example, after
     * setSessionReplayEnabledSdk(true) a config with "enabled": false still yields false.
     */
    override fun isReproEnabled(): Boolean = sessionReplayEnabledSdk && isSrAvailable()

    override fun getMaxSdkSize(): Float = maxSdkSizeValue

    override fun isIbgLogsEnabledSdk(): Boolean = ibgLogsEnabledSdk

    /**
     * Matching is exact and case-sensitive: "NETWORK_LOG" gives the network limit (10240 by
     * default) and "IBG_LOG" gives 500 by default. Any other string, such as "network_log", gets
     * Int.MAX_VALUE.
     */
    override fun getLimitForLogType(logType: String): Int = when (logType) {
        "NETWORK_LOG" -> getNetworkLogLimit()
        "IBG_LOG" -> getIbgLogsLimit()
        else -> Int.MAX_VALUE
    }

    /**
     * Returns the value last stored by applyLogCharLimits.
     */
    fun getNetworkLogLimit(): Int = networkLogLimitValue

    fun getIbgLogsLimit(): Int = ibgLogsLimitValue

    override fun isIbgLogsAvailable(): Boolean = ibgLogsAvailableValue


    override fun setSessionReplayEnabledSdk(enabled: Boolean) {
        sessionReplayEnabledSdk = enabled
    }


    /**
     * The server "network" flag (default true) must hold together with the SDK switch.
     */
    override fun isNetworkLogsEnabled(): Boolean = isNetworkLogsAvailable() && isNetworkLogsEnabledSdk()

    override fun isReproScreenShotsEnabledSDK(): Boolean = reproScreenShotsEnabledSdk

    override fun isReproStepsEnabledSDK(): Boolean = reproStepsEnabledSdk

    override fun setNetworkLogsEnabledSdk(enabled: Boolean) {
        networkLogsEnabledSdk = enabled
    }

    override fun setIbgLogsEnabledSdk(enabled: Boolean) {
        ibgLogsEnabledSdk = enabled
    }

    override fun isReproStepsEnabledRemote() = reproStepsEnabledRemote

    override fun isUserStepsEnabled(): Boolean = isUserStepsAvailable() && isUserStepsEnabledSdk()

    override fun isIbgLogsEnabled(): Boolean = isIbgLogsAvailable() && isIbgLogsEnabledSdk()

    override fun setReproStepsEnabledSDK(enabled: Boolean) {
        reproStepsEnabledSdk = enabled
    }

    override fun setUserStepsEnabledSdk(enabled: Boolean) {
        userStepsEnabledSdk = enabled
    }

    override fun setReproScreenShotsEnabledSDK(enabled: Boolean) {
        reproScreenShotsEnabledSdk = enabled
    }

    override fun setReproScreenshotsAvailable(available: Boolean) {
        reproScreenshotsAvailableValue = available
    }

    /**
     * All three must hold: the SDK screenshot switch, isReproEnabled (which itself needs the SDK
     * replay switch and srAvailable), and the server "screenshots" flag.
     */
    override fun isReproScreenshotsEnabled(): Boolean = isReproScreenShotsEnabledSDK() && isReproEnabled() && isReproScreenshotsAvailable()

    override fun isUserStepsAvailable(): Boolean = userStepsAvailableValue

    override fun isNetworkLogsAvailable(): Boolean = networkLogsAvailableValue

    override fun isReproScreenshotsAvailable(): Boolean = reproScreenshotsAvailableValue

    /**
     * Unlike isReproScreenshotsEnabled, this checks no server availability flag beyond what
     * isReproEnabled already checks.
     */
    override fun isReproStepsEnabled(): Boolean = isReproStepsEnabledSDK() && isReproEnabled()

    override fun isScreenshotsEnabledRemote() = screenshotsEnabledRemote

    override fun getInternalSessionLinkPrefix(): String? {
        // the stored "broken_link" marker means there is no usable prefix
        val storedPrefix = getStoredSessionLinkPrefix()
        // parseSessionReplayConfig stores "broken_link" when "url" is absent, so a config without
        // a url makes this return null.
        return if (storedPrefix == "broken_link") null else storedPrefix
    }

    private fun getStoredSessionLinkPrefix(): String = internalSessionLinkPrefixValue

    /**
     * Reads the mode stored under key 4: above 0 enables repro steps,
     * above 1 enables repro screenshots as well.
     */

    override fun handle(modesMap: Map<out Any, Any>) {
        // The lookup uses the Int key 4. A missing entry or a null value leaves every flag
        // unchanged, while a non-null value that is not an Int makes the cast throw
        // ClassCastException.
        val reproStepsMode = modesMap[4] as Int?

        reproStepsMode?.also {
            // Mode 1 turns repro steps on and screenshots off, mode 2 or higher turns both on, and
            // 0 or a negative value turns both off.
            val reproStepsEnabled = it > 0
            setReproStepsEnabledRemote(reproStepsEnabled)
            // The same decision overwrites the remote flag and the SDK flag, replacing any earlier
            // setReproStepsEnabledSDK call.
            setReproStepsEnabledSDK(reproStepsEnabled)

            val reproScreenshotsEnabled = it > 1
            setReproScreenshotsEnabledRemote(reproScreenshotsEnabled)
            // This writes the SDK screenshot switch, which is the one isReproScreenshotsEnabled
            // reads.
            setReproScreenShotsEnabledSDK(reproScreenshotsEnabled)
        }
    }

    fun setDependOnSessionV3(dependOn: Boolean) {
        dependOnSessionV3Value = dependOn
    }

    fun setMonitoringAvailable(available: Boolean) {
        monitoringAvailableValue = available
    }


    fun setReproScreenshotsEnabledRemote(enabled: Boolean) {
        screenshotsEnabledRemote = enabled
    }

    fun setReproStepsEnabledRemote(enabled: Boolean) {
        reproStepsEnabledRemote = enabled
    }

    /**
     * This is private, so srAvailable changes only when a parsed config contains a
     * "session_replay" object.
     */
    private fun setSrAvailable(enabled: Boolean) {
        srAvailableValue = enabled
    }


    override fun handleNewConfig(newConfig: String) {
        try {
            // applyLogCharLimits runs first and returns the same root object, so the log limits
            // update even when "session_replay" is absent. If the JSONObject constructor throws on
            // malformed text, no stored value changes.
            parseSessionReplayConfig(applyLogCharLimits(JSONObject(newConfig)))
        } catch (t: Throwable) {
            // Because the catch is on Throwable, no failure escapes this method; each one is
            // reported through InstabugCore and logged under the "IBG-Core" tag.
            val errorMsg = constructErrorMessage("Something Went Wrong While Handling Session Replay Configurations Change", t)

            InstabugCore.reportError(t, errorMsg)
            InstabugSDKLogger.e("IBG-Core", errorMsg, t)
        }
    }

    private fun setSrSyncInterval(minutes: Int) {
        srSyncIntervalValue = minutes
    }

    private fun applyLogCharLimits(root: JSONObject): JSONObject {
        // optInt falls back to 10240 and 500 when a key is missing or its value cannot be read as
        // a number.
        setNetworkLogLimit(root.optInt("network_log_char_limit", 10240))
        setIbgLogsLimit(root.optInt("instabug_log_char_limit", 500))
        return root
    }

    private fun setNetworkLogLimit(limit: Int) {
        networkLogLimitValue = limit
    }

    private fun setIbgLogsLimit(limit: Int) {
        ibgLogsLimitValue = limit
    }

    override fun setLastSyncTime(time: Long) {
        lastSyncTimeValue = time
    }

    /**
     * The returned object goes unused by handleNewConfig. When "session_replay" is missing or not
     * an object, none of the properties below are written and their previous values remain.
     */
    private fun parseSessionReplayConfig(root: JSONObject): JSONObject? =
        root.optJSONObject("session_replay").also { replayConfig ->
            if (replayConfig != null) {
                // "enabled" defaults to false, so a "session_replay" object without that key turns
                // replay off, while most other availability flags below default to true.
                setSrAvailable(replayConfig.optBoolean("enabled", false))
                // The fallback is 6 * 60 = 360 minutes.
                setSrSyncInterval(replayConfig.optInt("sync_interval_min", 6 * 60)) // 6 hours
                setNetworkLogsAvailable(replayConfig.optBoolean("network", true))
                setUserStepsAvailable(replayConfig.optBoolean("user_steps", true))
                setReproScreenshotsAvailable(replayConfig.optBoolean("screenshots", true))
                // For example, "screenshots_compression": 0.5 is stored as 0.5f, and a missing key
                // stores 0.25f.
                setScreenshotsCompressionQuality(replayConfig.optDouble("screenshots_compression", .25).toFloat())
                setIbgLogsAvailable(replayConfig.optBoolean("instabug_log", true))
                // The size limits are read as doubles and narrowed to Float: 50 MB for the SDK, 15
                // MB per session and 2 MB of screenshots per session when absent.
                setMaxSdkSize(replayConfig.optDouble("max_sdk_mb", 50.0).toFloat())
                setMaxLogs(replayConfig.optInt("max_logs", 500))
                setSamplingRate(replayConfig.optInt("sampling_rate", 30))
                setMaxSessionSize(replayConfig.optDouble("max_session_mb", 15.0).toFloat())
                setMaxScreenshotsSizePerSession(replayConfig.optDouble("max_session_screenshots_mb", 2.0).toFloat())
                setDependOnSessionV3(replayConfig.optBoolean("depend_sync_v3", true))
                setMonitoringAvailable(replayConfig.optBoolean("monitoring_metadata_enabled", true))
                // "broken_link" is stored when "url" is missing; getInternalSessionLinkPrefix
                // turns that marker into null.
                setInternalSessionLinkPrefix(replayConfig.optString("url", "broken_link"))
            }
        }

    private fun setMaxSdkSize(sizeInMb: Float) {
        maxSdkSizeValue = sizeInMb
    }

    private fun setSamplingRate(samplingRate: Int) {
        samplingRateValue = samplingRate
    }

    private fun setMaxLogs(logs: Int) {
        maxLogsValue = logs
    }

    private fun setMaxSessionSize(sizeInMb: Float) {
        maxSessionSizeValue = sizeInMb
    }

    private fun setMaxScreenshotsSizePerSession(sizeInMb: Float) {
        maxScreenshotsSizeValue = sizeInMb
    }

    private fun setNetworkLogsAvailable(available: Boolean) {
        networkLogsAvailableValue = available
    }

    private fun setUserStepsAvailable(available: Boolean) {
        userStepsAvailableValue = available
    }

    private fun setIbgLogsAvailable(available: Boolean) {
        ibgLogsAvailableValue = available
    }

    private fun setScreenshotsCompressionQuality(quality: Float) {
        screenshotsCompressionQualityValue = quality
    }

    private fun setInternalSessionLinkPrefix(internalPrefix: String) {
        internalSessionLinkPrefixValue = internalPrefix
    }
}

/*
 * Names the key and first-read value of each persisted session replay setting.
 * CoreServiceLocator.corePref picks how to read each setting from the type of its default, and
 * every call builds a new PrefSpec.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.internal.servicelocator.PrefSpec

/**
 * The core prefs of session replay. Each default is the fallback that handleNewConfig uses, so a
 * fresh install reads like a configuration that sent no keys.
 */
object SessionReplayPrefSpecs {
    fun srAvailable() = PrefSpec("sr_available", false)

    fun srSyncInterval() = PrefSpec("sr_sync_interval", 360)

    fun networkLogsAvailable() = PrefSpec("sr_network_logs_available", true)

    fun networkLogLimit() = PrefSpec("sr_network_log_limit", 10240)

    fun ibgLogsAvailable() = PrefSpec("sr_ibg_logs_available", true)

    fun ibgLogsLimit() = PrefSpec("sr_ibg_logs_limit", 500)

    fun userStepsAvailable() = PrefSpec("sr_user_steps_available", true)

    fun reproScreenshotsAvailable() = PrefSpec("sr_repro_screenshots_available", true)

    /**
     * The f suffix matters: a Float default is read through getFloat, but a Double would fall
     * through to the string branch.
     */
    fun screenshotsCompressionQuality() = PrefSpec("sr_screenshots_compression_quality", 0.25f)

    fun maxSdkSize() = PrefSpec("sr_max_sdk_size", 50f)

    fun maxLogs() = PrefSpec("sr_max_logs", 500)

    fun samplingRate() = PrefSpec("sr_sampling_rate", 30)

    fun maxSessionSize() = PrefSpec("sr_max_session_size", 15f)

    fun maxScreenshotsSizePerSession() = PrefSpec("sr_max_screenshots_size_per_session", 2f)

    fun monitoringAvailable() = PrefSpec("sr_monitoring_available", true)

    fun dependOnSessionV3() = PrefSpec("sr_depend_on_session_v3", true)

    fun internalSessionLinkPrefix() = PrefSpec("sr_internal_session_link_prefix", "broken_link")

    /**
     * The Long default routes reads through getLong, and 0 is returned until setLastSyncTime
     * writes a time.
     */
    fun lastSyncTime() = PrefSpec("sr_last_sync_time", 0L)
}

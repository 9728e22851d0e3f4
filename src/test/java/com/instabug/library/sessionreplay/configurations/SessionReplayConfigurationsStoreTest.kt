/*
 * Tests the store against the persisted core prefs. Each test starts from a cleared prefs node,
 * feeds stores JSON configs, repro modes or SDK switch calls, and checks the getters. Together
 * they pin down fallback to defaults, reporting of malformed configs, repro mode 4, combined
 * checks that need both remote availability and the SDK switch, and which values a new store
 * instance still sees.
 */
package com.instabug.library.sessionreplay.configurations

import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import java.util.prefs.Preferences
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SessionReplayConfigurationsStoreTest {
    /**
     * Every value differs from its fallback, for example sync interval 60 against 360 and network
     * limit 2048 against 10240, so each assertion can tell an applied value from a default. The
     * two log limits sit at the top level and the rest inside session_replay.
     */
    private val fullConfig = """
        {"network_log_char_limit": 2048, "instabug_log_char_limit": 100, "session_replay": {
        "enabled": true, "sync_interval_min": 60, "network": false, "user_steps": false,
        "screenshots": false, "screenshots_compression": 0.75, "instabug_log": false,
        "max_sdk_mb": 20.5, "max_logs": 150, "sampling_rate": 90, "max_session_mb": 8.5,
        "max_session_screenshots_mb": 1.5, "depend_sync_v3": false,
        "monitoring_metadata_enabled": false, "url": "https://replay.test/s/"}}
    """

    /**
     * The store writes into this JVM-wide node, the path CoreServiceLocator opens. Without
     * clearing it, values from earlier tests or runs would carry into the next test.
     */
    @BeforeTest
    fun clearPrefs() {
        Preferences.userRoot().node("com/instabug/library/core").clear()
    }

    private fun SessionReplayConfigurationsStore.assertFullConfig() {
        assertTrue(isSrAvailable())
        assertEquals(60, getSrSyncInterval())
        assertFalse(isNetworkLogsAvailable())
        assertFalse(isUserStepsAvailable())
        assertFalse(isReproScreenshotsAvailable())
        assertEquals(0.75f, getScreenshotsCompressionQuality())
        assertFalse(isIbgLogsAvailable())
        assertEquals(20.5f, getMaxSdkSize())
        assertEquals(150, getMaxLogs())
        assertEquals(90, getSamplingRate())
        assertEquals(8.5f, getMaxSessionSize())
        assertEquals(1.5f, getMaxScreenshotsSizePerSession())
        assertFalse(isDependOnSessionV3())
        assertFalse(isMonitoringAvailable())
        assertEquals("https://replay.test/s/", getInternalSessionLinkPrefix())
        assertEquals(2048, getLimitForLogType("NETWORK_LOG"))
        assertEquals(100, getLimitForLogType("IBG_LOG"))
    }

    @Test
    fun remoteConfigIsApplied() {
        val store = SessionReplayConfigurationsStore()
        store.handleNewConfig(fullConfig)
        store.assertFullConfig()
        // Any log type besides NETWORK_LOG and IBG_LOG has no configured limit and gets
        // Int.MAX_VALUE.
        assertEquals(Int.MAX_VALUE, store.getLimitForLogType("USER_STEP"))
    }

    @Test
    fun missingKeysFallBackToDefaults() {
        val store = SessionReplayConfigurationsStore()
        store.handleNewConfig(fullConfig)
        // An empty session_replay object does not keep earlier values: each getter goes back to
        // its fallback, and the link prefix goes to null.
        store.handleNewConfig("""{"session_replay": {}}""")
        assertFalse(store.isSrAvailable())
        assertEquals(360, store.getSrSyncInterval())
        assertEquals(0.25f, store.getScreenshotsCompressionQuality())
        assertEquals(50f, store.getMaxSdkSize())
        assertEquals(500, store.getMaxLogs())
        assertEquals(30, store.getSamplingRate())
        assertEquals(15f, store.getMaxSessionSize())
        assertEquals(2f, store.getMaxScreenshotsSizePerSession())
        assertTrue(store.isNetworkLogsAvailable() && store.isUserStepsAvailable() && store.isIbgLogsAvailable())
        assertTrue(store.isReproScreenshotsAvailable() && store.isDependOnSessionV3() && store.isMonitoringAvailable())
        assertNull(store.getInternalSessionLinkPrefix())

        store.handleNewConfig(fullConfig)
        // When session_replay is not an object, only the top-level log limits fall back, to 10240
        // and 500. The sync interval of 60 and the URL keep what fullConfig stored.
        store.handleNewConfig("""{"session_replay": 5}""")
        assertEquals(10240, store.getLimitForLogType("NETWORK_LOG"))
        assertEquals(500, store.getLimitForLogType("IBG_LOG"))
        assertEquals(60, store.getSrSyncInterval())
        assertEquals("https://replay.test/s/", store.getInternalSessionLinkPrefix())
    }

    @Test
    fun brokenConfigIsReportedAndChangesNothing() {
        // Collects records sent to IBG-NonFatal, the tag InstabugCore.reportError logs under. The
        // handler is removed in finally because the logger is shared across the JVM.
        val records = mutableListOf<LogRecord>()
        val reportLog = Logger.getLogger("IBG-NonFatal")
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { records += record }
            override fun flush() {}
            override fun close() {}
        }
        reportLog.addHandler(handler)
        try {
            val store = SessionReplayConfigurationsStore()
            store.handleNewConfig(fullConfig)
            store.handleNewConfig("{not json")
            store.assertFullConfig()
        } finally {
            reportLog.removeHandler(handler)
        }
        // single() fails unless exactly one report was made. Its message must name the exception
        // class, here org.json's JSONException for the malformed text.
        val record = records.single()
        assertTrue(record.message.startsWith("Something Went Wrong While Handling Session Replay Configurations Change"))
        assertTrue(record.message.contains("org.json.JSONException"))
    }

    @Test
    fun reproModesSetRemoteAndSdkFlags() {
        val store = SessionReplayConfigurationsStore()
        val flags = { listOf(store.isReproStepsEnabledRemote(), store.isReproStepsEnabledSDK(),
            store.isScreenshotsEnabledRemote(), store.isReproScreenShotsEnabledSDK()) }
        // Mode key 4 sets steps and screenshots on both the remote and the SDK side: 1 turns on
        // steps only, 2 turns on both, and 0 turns on neither. Key 3 changes nothing. A String
        // value fails with ClassCastException, so the mode must be an Int.
        store.handle(mapOf(4 to 1))
        assertEquals(listOf(true, true, false, false), flags())
        store.handle(mapOf(4 to 2))
        assertEquals(listOf(true, true, true, true), flags())
        store.handle(mapOf(4 to 0))
        assertEquals(listOf(false, false, false, false), flags())
        store.handle(mapOf(3 to 2))
        assertEquals(listOf(false, false, false, false), flags())
        assertFailsWith<ClassCastException> { store.handle(mapOf(4 to "2")) }
    }

    @Test
    fun combinedChecksNeedSwitchAndAvailability() {
        val store = SessionReplayConfigurationsStore()
        // Cleared prefs leave sr availability at its false fallback, so every repro check starts
        // off.
        assertFalse(store.isReproEnabled())
        assertFalse(store.isReproStepsEnabled() || store.isReproScreenshotsEnabled())
        store.handleNewConfig("""{"session_replay": {"enabled": true}}""")
        assertTrue(store.isReproEnabled() && store.isReproStepsEnabled() && store.isReproScreenshotsEnabled())
        assertTrue(store.isNetworkLogsEnabled() && store.isIbgLogsEnabled() && store.isUserStepsEnabled())

        // Turning off screenshots availability turns off only the screenshots check. Turning off
        // the SDK session replay switch then turns off repro steps as well.
        store.setReproScreenshotsAvailable(false)
        assertFalse(store.isReproScreenshotsEnabled())
        assertTrue(store.isReproStepsEnabled())
        store.setSessionReplayEnabledSdk(false)
        assertFalse(store.isReproEnabled())
        assertFalse(store.isReproStepsEnabled())

        store.setNetworkLogsEnabledSdk(false)
        store.setIbgLogsEnabledSdk(false)
        store.setUserStepsEnabledSdk(false)
        assertFalse(store.isNetworkLogsEnabled() || store.isIbgLogsEnabled() || store.isUserStepsEnabled())
        // With remote availability false, turning the SDK switches back on still leaves every
        // check false, so each check needs both sides.
        store.handleNewConfig("""{"session_replay": {"network": false, "instabug_log": false, "user_steps": false}}""")
        store.setNetworkLogsEnabledSdk(true)
        store.setIbgLogsEnabledSdk(true)
        store.setUserStepsEnabledSdk(true)
        assertFalse(store.isNetworkLogsEnabled() || store.isIbgLogsEnabled() || store.isUserStepsEnabled())
    }

    @Test
    fun remoteValuesPersistAndSwitchesReset() {
        // A second store sees what handleNewConfig and setLastSyncTime wrote, but reads every SDK
        // switch and repro flag as true, whatever the first store set. That is why isReproEnabled
        // is true again.
        val first = SessionReplayConfigurationsStore()
        first.handleNewConfig(fullConfig)
        first.setLastSyncTime(1_700_000_000_123L)
        first.setNetworkLogsEnabledSdk(false)
        first.setIbgLogsEnabledSdk(false)
        first.setUserStepsEnabledSdk(false)
        first.setSessionReplayEnabledSdk(false)
        first.handle(mapOf(4 to 0))

        val second = SessionReplayConfigurationsStore()
        second.assertFullConfig()
        assertEquals(1_700_000_000_123L, second.getLastSyncTime())
        assertTrue(second.isNetworkLogsEnabledSdk() && second.isIbgLogsEnabledSdk() && second.isUserStepsEnabledSdk())
        assertTrue(second.isReproEnabled())
        assertTrue(second.isReproStepsEnabledSDK() && second.isReproScreenShotsEnabledSDK())
        assertTrue(second.isReproStepsEnabledRemote() && second.isScreenshotsEnabledRemote())
    }
}

/*
 * Command-line runner for SessionReplayConfigurationsStore. It can feed a JSON config file and a
 * repro mode into a new store, then prints each getter's answer on its own line. The store keeps
 * remote values in the JVM's persisted user preferences, so a run without arguments still prints
 * what earlier runs stored.
 */
package com.instabug.library.sessionreplay.example

import com.instabug.library.sessionreplay.configurations.SessionReplayConfigurationsStore
import java.io.File

/**
 * Usage: [config.json [repro mode]]. Applies the config file and the repro mode when given, then
 * prints what the store answers from the persisted prefs.
 */
fun main(args: Array<String>) {
    val store = SessionReplayConfigurationsStore()
    args.getOrNull(0)?.let { store.handleNewConfig(File(it).readText()) }
    // The mode goes under key 4, the key the tests use for repro steps and screenshots. toInt
    // throws NumberFormatException on text that is not a number.
    args.getOrNull(1)?.let { store.handle(mapOf(4 to it.toInt())) }
    with(store) {
        println("srAvailable=${isSrAvailable()}")
        println("srSyncInterval=${getSrSyncInterval()}")
        println("networkLogsAvailable=${isNetworkLogsAvailable()}")
        println("ibgLogsAvailable=${isIbgLogsAvailable()}")
        println("userStepsAvailable=${isUserStepsAvailable()}")
        println("reproScreenshotsAvailable=${isReproScreenshotsAvailable()}")
        println("screenshotsCompressionQuality=${getScreenshotsCompressionQuality()}")
        println("maxSdkSize=${getMaxSdkSize()}")
        println("maxLogs=${getMaxLogs()}")
        println("samplingRate=${getSamplingRate()}")
        println("maxSessionSize=${getMaxSessionSize()}")
        println("maxScreenshotsSizePerSession=${getMaxScreenshotsSizePerSession()}")
        println("dependOnSessionV3=${isDependOnSessionV3()}")
        println("monitoringAvailable=${isMonitoringAvailable()}")
        println("NETWORK_LOG limit=${getLimitForLogType("NETWORK_LOG")}")
        println("IBG_LOG limit=${getLimitForLogType("IBG_LOG")}")
        println("internalSessionLinkPrefix=${getInternalSessionLinkPrefix()}")
        // A new store reads the SDK switches behind these combined checks as on, so here the
        // checks follow the persisted config and mode.
        println("reproEnabled=${isReproEnabled()}")
        println("reproStepsEnabled=${isReproStepsEnabled()}")
        println("reproScreenshotsEnabled=${isReproScreenshotsEnabled()}")
        println("networkLogsEnabled=${isNetworkLogsEnabled()}")
        println("ibgLogsEnabled=${isIbgLogsEnabled()}")
        println("userStepsEnabled=${isUserStepsEnabled()}")
    }
}

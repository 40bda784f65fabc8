/*
 * Runs ConstructService.check on real folders: it passes when any folder holds the configuration
 * file, and otherwise throws APMPluginErrorException with a message naming the problem.
 */
package com.cloud.apm.plugin

import com.cloud.apm.plugin.tasks.construct.ConstructService
import com.cloud.apm.plugin.utils.APMPluginErrorException
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class ConstructServiceTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The list always starts with a folder that does not exist, so check has to skip it and keep
     * looking; fail throws AssertionError, which this catch lets through.
     */
    private fun failure(assets: File): String = try {
        ConstructService.check(listOf(File(tmp.root, "none"), assets))
        fail("no failure")
        ""
    } catch (e: APMPluginErrorException) {
        e.message!!
    }

    private fun config(text: String) = tmp.newFolder().also { File(it, Const.APM_CONFIGURATION_FILE).writeText(text) }

    @Test
    fun acceptsConfigurationInAnyAssetFolder() = ConstructService.check(listOf(tmp.newFolder(), config("""{"logLevel": "debug", "config": {"enableNetwork": true}}""")))

    @Test
    fun missingUnreadableOrMisshapenConfigurationFails() {
        assertTrue(failure(tmp.newFolder()).contains("apm-sdk-config.json is missing"))
        assertTrue(failure(config("{logLevel")).contains("is not valid JSON"))
        assertTrue(failure(config("""{"logLevel": "debug"}""")).contains("\"config\""))
        assertTrue(failure(config("""[1]""")).contains("\"logLevel\""))
    }
}

/*
 * Tests the native crash library in separate JVMs, since a native crash ends its process and
 * SIGQUIT reaches the library only with -Xrs. child launches a new java process that runs
 * NativeLibChild's step in its own temp dir, with libjsig preloaded, and checks its exit code. The
 * crash test then copies that run's data dir into this process's app and starts the SDK, expecting
 * one Native record from the earlier crash. The quit step makes all its checks inside the child.
 */
package com.cloud.apm.nativelib

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.cloud.apm.TestSdk
import com.cloud.apm.services.exception.ExceptionService
import com.cloud.apm.services.exception.ExceptionTraceConfig
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Java crash collection only; the crashing child uses native collection instead.
 */
private val CONFIG = TestSdk.config(""","enableCrash":true""")

/** The cached "cr" records: kd kind, su summary, sk stack, lid link id. */
private fun crashes() = TestSdk.records("cr").map { JsonParser.parseString(it.jsonContent).asJsonObject }

/**
 * Reads a private static boolean of an interceptor class by reflection, so a test can wait until
 * that interceptor is set up.
 */
private fun flag(cls: String, name: String) = Class.forName("com.cloud.apm.services.exception.interceptors.$cls")
    .getDeclaredField(name).apply { isAccessible = true }.getBoolean(null)

/**
 * The native library in child JVMs: a crash ends the JVM, and SIGQUIT reaches the library only with
 * -Xrs. Each child runs [NativeLibChild] in a fresh temp dir of its own, which also holds its app data.
 */
@RunWith(RobolectricTestRunner::class)
class NativeLibTest {

    private fun child(step: String, exit: Int, vararg jvm: String): File {
        val home = System.getProperty("java.home")
        val dir = Files.createTempDirectory("apm-child").toFile()
        val log = File(dir, "out.txt")
        // The child gets the same java binary, library path and class path as this run, preferring
        // surefire's class path when present; its output goes to out.txt.
        val pb = ProcessBuilder(listOf("$home/bin/java", *jvm, "-Dstep=$step", "-Djava.io.tmpdir=$dir",
            "-Djava.library.path=" + System.getProperty("java.library.path"), "-Drobolectric.usePreinstrumentedJars=false",
            "-cp", System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
            NativeLibChild::class.java.name)).directory(dir).redirectErrorStream(true).redirectOutput(log)
        // libjsig is the JDK's signal-chaining library, so the JVM's signal handlers and the
        // native library's can both run.
        pb.environment()["LD_PRELOAD"] = "$home/lib/libjsig.so"
        val p = pb.start()
        // A hung child is killed after 2 minutes. Either way, a wrong exit code fails the
        // assertion with the child's output as its message.
        if (!p.waitFor(2, TimeUnit.MINUTES)) p.destroyForcibly().waitFor()
        assertEquals(log.readText(), exit, p.exitValue())
        return dir
    }

    @Test
    fun nativeCrashIsReportedOnceAtTheNextStart() {
        val dir = child("crash", 134) // HotSpot's abort, after the library's handler
        // The next start of the same app: the crashed run's data dir becomes this one's.
        val old = dir.walk().first { it.name.endsWith("-dataDir") }
        old.copyRecursively(RuntimeEnvironment.getApplication().dataDir, overwrite = true)
        dir.deleteRecursively()
        val handed = arrayOfNulls<Throwable>(1)
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed[0] = e }
        val app = TestSdk.start(CONFIG)
        // Waits until the native interceptor has finished starting before throwing and checking
        // records.
        assertTrue(TestSdk.await { flag("NativeCrashInterceptor", "initCompleted") })

        // The SDK's Java handler, started before the native one, calls setJavaCrashed and still hands on.
        val boom = IllegalStateException("boom")
        Thread { throw boom }.apply { start(); join() }
        assertSame(boom, handed[0])

        val native = crashes().filter { it["kd"].asString == "Native" }
        assertEquals(1, native.size)
        val summary = native[0]["su"].asString
        assertTrue(summary, summary.startsWith("signal 11 (SIGSEGV)"))
        // The stack's first line repeats the summary.
        assertEquals(summary, native[0]["sk"].asString.lines().first())
        // The test expects the trace file named by lid to be gone after the report.
        assertFalse(File(ExceptionTraceConfig.getCrashTraceFileDir(app) + native[0]["lid"].asString).exists())
    }

    @Test
    fun sigQuitGivesSignalAnrOnlyWhileTheMainThreadIsBlocked() {
        // Exit code 0 means the child's step passed; its temp dir is then removed.
        child("quit", 0, "-Xrs").deleteRecursively()
    }
}

/** Run in a child JVM by [NativeLibTest]; its name keeps it out of the normal suite. */
@RunWith(RobolectricTestRunner::class)
class NativeLibChild {

    @Test
    fun step() {
        // The crashing run asks for native crash collection alone.
        val crash = System.getProperty("step") == "crash"
        TestSdk.start(if (crash) TestSdk.config(""","enableNativeCrashCollection":true""") else CONFIG)
        if (crash) {
            assertTrue(TestSdk.await { flag("NativeCrashInterceptor", "initCompleted") })
            // Ends the child JVM through a native crash, so the return below only runs if no crash
            // happens.
            ExceptionService.nativeCrashTest()
            return
        }
        Robolectric.buildActivity(Activity::class.java).setup() // foreground: the 2 s threshold
        assertTrue(TestSdk.await { flag("SignalAnrInterceptor", "isHooked") })
        // Sends SIGQUIT to this JVM with the kill command; under -Xrs the JVM leaves that signal
        // to the library.
        val quit = { ProcessBuilder("kill", "-QUIT", ProcessHandle.current().pid().toString()).start().waitFor() }
        // Uptime past ANR_DUMP_MAX_INTERVAL: Robolectric's clock starts near 0, a device's never does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        quit()
        // Main idle: the check finds no overdue message and polls the error state for 2 s.
        TestSdk.await(3_000) { false }
        // An empty message that can't run while the sleep below blocks the main thread.
        Handler(Looper.getMainLooper()).post {}
        SystemClock.sleep(2_500) // main blocked, the message above overdue
        quit()
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s. The count below must then be exactly 1, so the first SIGQUIT, sent
        // while main was idle, must have given none.
        while (crashes().none { it["kd"].asString == "SignalANR" } && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(1, crashes().count { it["kd"].asString == "SignalANR" })
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the test class as a plain JUnit run. Failures are printed into out.txt for the
            // parent's assertion message, and the exit code is 0 only when every test passed.
            val result = JUnitCore.runClasses(NativeLibChild::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

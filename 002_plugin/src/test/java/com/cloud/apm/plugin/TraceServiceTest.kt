/*
 * Tests MethodTracer.rewrite on ASM-built classes and checks every output with ASM's checker. The
 * output is flattened by Fixtures.ops and searched for a pushed id followed by
 * MethodAssistant.enter or exit, and for the focus hook at. One tracer serves each test, so ids
 * keep counting and mapping gains one line per traced method.
 */
package com.cloud.apm.plugin

import com.cloud.apm.plugin.Fixtures.assertSeq
import com.cloud.apm.plugin.Fixtures.check
import com.cloud.apm.plugin.Fixtures.cls
import com.cloud.apm.plugin.Fixtures.init
import com.cloud.apm.plugin.Fixtures.ops
import com.cloud.apm.plugin.tasks.trace.TraceService.MethodTracer
import org.junit.Assert.*
import org.junit.Test
import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.*

class TraceServiceTest {

    private val assistant = "com/cloud/apm/services/performance/utils/MethodAssistant"
    private val enter = "INVOKESTATIC $assistant.enter (I)V"
    private val exit = "INVOKESTATIC $assistant.exit (I)V"
    private val at = "INVOKESTATIC $assistant.at (Landroid/app/Activity;Z)V"
    private val focus = "onWindowFocusChanged (Z)V"

    /** `run(I)I`: throws when the argument is 0, else returns it. */
    private val run: MethodVisitor.() -> Unit = {
        val ok = Label()
        visitVarInsn(ILOAD, 1)
        visitJumpInsn(IFNE, ok)
        visitTypeInsn(NEW, "java/lang/IllegalStateException")
        visitInsn(DUP)
        visitMethodInsn(INVOKESPECIAL, "java/lang/IllegalStateException", "<init>", "()V", false)
        visitInsn(ATHROW)
        visitLabel(ok)
        visitVarInsn(ILOAD, 1)
        visitInsn(IRETURN)
    }

    // An override whose body only calls the superclass version, so any enter or at in its output
    // was put there by the tracer.
    private fun focusOverride(superName: String): Pair<String, MethodVisitor.() -> Unit> = focus to {
        visitVarInsn(ALOAD, 0)
        visitVarInsn(ILOAD, 1)
        visitMethodInsn(INVOKESPECIAL, superName, "onWindowFocusChanged", "(Z)V", false)
        visitInsn(RETURN)
    }

    private fun MethodTracer.traced(bytes: ByteArray) = rewrite(bytes).also { check(it) }

    // The id is the PUSH right before enter, so ["PUSH 3", enter, ...] gives 3.
    private fun idOf(ops: List<String>) = ops[ops.indexOf(enter) - 1].removePrefix("PUSH ").toInt()

    @Test
    fun enterAtEntryAndExitBeforeEveryReturnAndThrow() {
        val out = MethodTracer().traced(cls("app/Work", methods = arrayOf(init(), "run (I)I" to run)))
        val ops = ops(out, "run (I)I")
        val id = idOf(ops)
        assertEquals(listOf("PUSH $id", enter, "ILOAD", "IFNE"), ops.take(4))
        assertSeq(ops, "PUSH $id", exit, "ATHROW")
        // On the return path exit comes after ILOAD, so the return value stays on the stack
        // beneath the pushed id. Exactly two exits means no other point was instrumented.
        assertSeq(ops, "ILOAD", "PUSH $id", exit, "IRETURN")
        assertEquals(2, ops.count { it == exit })
        // The JVM verifier accepts the rewritten class, stack map frames included.
        val loader = object : ClassLoader(null) {
            // A loader without a parent resolves only bootstrap classes. Class.forName with true
            // links and verifies app.Work, so a wrong stack map frame throws here.
            override fun findClass(name: String) = defineClass(name, out, 0, out.size)
        }
        assertNotNull(Class.forName("app.Work", true, loader).getMethod("run", Int::class.java))
    }

    @Test
    fun focusCallbackOfActivities() {
        val tracer = MethodTracer()
        // MainActivity inherits onWindowFocusChanged from the support base, DetailActivity
        // overrides it, PlainActivity inherits it from MainActivity, and Other declares it without
        // being an Activity.
        val main = tracer.traced(cls("app/MainActivity", "android/support/v7/app/AppCompatActivity", init("android/support/v7/app/AppCompatActivity")))
        val detail = tracer.traced(cls("app/DetailActivity", "app/MainActivity", init("app/MainActivity"), focusOverride("app/MainActivity")))
        val plain = tracer.traced(cls("app/PlainActivity", "app/MainActivity", init("app/MainActivity")))
        val other = tracer.traced(cls("app/Other", methods = arrayOf(init(), focusOverride("java/lang/Object"))))
        // Added on top of a base: super first, then at.
        assertEquals(
            listOf("ALOAD", "ILOAD", "INVOKESPECIAL android/support/v7/app/AppCompatActivity.onWindowFocusChanged (Z)V", "ALOAD", "ILOAD", at, "RETURN"),
            ops(main, focus)
        )
        // An existing override gets enter, then at, then its own super call, with at appearing
        // exactly once.
        assertSeq(ops(detail, focus), enter, "ALOAD", "ILOAD", at, "ALOAD", "ILOAD", "INVOKESPECIAL app/MainActivity.onWindowFocusChanged (Z)V")
        assertTrue(ops(detail, focus).count { it == at } == 1)
        // No override is added over an app superclass; only MainActivity, sitting directly on the
        // support base, gets one.
        assertTrue(Fixtures.methods(plain).none { it == focus })
        assertFalse(ops(other, focus).contains(at))
    }

    @Test
    fun skippedClassesComeOutUnchanged() {
        val tracer = MethodTracer()
        // Each name must come back byte-identical with no id taken; for MethodAssistant this also
        // keeps enter from calling itself.
        listOf(
            "app/R", "app/R\$string", "app/BuildConfig", "app/Manifest\$permission", "android/app/Helper",
            "androidx/core/Util", "kotlin/Unit", "com/cloud/lts/Log", "com/cloud/apm/plugin/X", assistant
        ).forEach { name ->
            val bytes = cls(name, methods = arrayOf(init(), "run (I)I" to run))
            assertArrayEquals(name, bytes, tracer.rewrite(bytes))
        }
        assertTrue(tracer.mapping.isEmpty())
    }

    @Test
    fun idsAreUniqueAndBelowTheDispatchId() {
        val tracer = MethodTracer()
        val ids = (1..5).flatMap { n ->
            val out = tracer.traced(cls("app/C$n", methods = arrayOf(init(), "run (I)I" to run)))
            listOf(idOf(ops(out, "<init> ()V")), idOf(ops(out, "run (I)I")))
        }
        assertEquals(10, ids.toSet().size)
        // Mapping keeps the order in which ids were handed out, constructor then run for C1 to C5,
        // so ids[3] is C2.run.
        assertEquals(ids.map { it.toString() }, tracer.mapping.map { it.substringBefore(' ') })
        assertTrue(tracer.mapping.contains("${ids[3]} app/C2.run (I)I"))
        // The last ids before the reserved one: the next method stays untraced.
        MethodTracer::class.java.getDeclaredField("nextId").apply { isAccessible = true }.set(tracer, Const.METHOD_ID_DISPATCH - 1)
        val out = tracer.traced(cls("app/Last", methods = arrayOf(init(), "run (I)I" to run)))
        assertEquals(Const.METHOD_ID_DISPATCH - 1, idOf(ops(out, "<init> ()V")))
        assertFalse(ops(out, "run (I)I").contains(enter))
        assertFalse(ops(out, "run (I)I").contains("PUSH ${Const.METHOD_ID_DISPATCH}"))
    }
}

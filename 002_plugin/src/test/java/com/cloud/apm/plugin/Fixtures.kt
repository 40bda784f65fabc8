/*
 * Writes and reads class files with ASM, so the plugin's rewriters can get classes that name types
 * missing from the classpath. cls and init produce input bytes, ops and methods flatten output
 * into strings, assertSeq matches a consecutive run of those strings, and check runs ASM's
 * checker.
 */
package com.cloud.apm.plugin

import org.junit.Assert.assertTrue
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.tree.*
import org.objectweb.asm.util.CheckClassAdapter
import org.objectweb.asm.util.Printer
import java.util.Collections

/**
 * Fixture classes written with ASM: they name android, okhttp and SDK types without loading them.
 */
object Fixtures {

    /**
     * A public class with public methods; each method is `"name descriptor"` to a body that ends
     * in a return or throw. Frames are computed with every common superclass taken as Object.
     */
    fun cls(name: String, superName: String = "java/lang/Object", vararg methods: Pair<String, MethodVisitor.() -> Unit>): ByteArray {
        val cw = object : ClassWriter(COMPUTE_FRAMES) {
            // ASM's default looks both types up on the classpath, which fails for the android and
            // okhttp names used here, so every merged reference type in a frame is typed as
            // Object.
            override fun getCommonSuperClass(type1: String, type2: String) = "java/lang/Object"
        }
        cw.visit(V1_8, ACC_PUBLIC or ACC_SUPER, name, null, superName, null)
        for ((method, body) in methods) {
            val (methodName, desc) = method.split(" ")
            // A static prefix marks the method static and is stripped, so "staticfoo ()V" yields a
            // static foo()V.
            val static = if (methodName.startsWith("static")) ACC_STATIC else 0
            val mv = cw.visitMethod(ACC_PUBLIC or static, methodName.removePrefix("static"), desc, null, null)
            mv.visitCode()
            mv.body()
            // With COMPUTE_FRAMES these zeros are ignored, and ASM computes max stack and max
            // locals itself.
            mv.visitMaxs(0, 0)
            mv.visitEnd()
        }
        cw.visitEnd()
        return cw.toByteArray()
    }

    /**
     * `<init>()V` calling the superclass's.
     */
    fun init(superName: String = "java/lang/Object"): Pair<String, MethodVisitor.() -> Unit> = "<init> ()V" to {
        visitVarInsn(ALOAD, 0)
        visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V", false)
        visitInsn(RETURN)
    }

    /**
     * The method's instructions, one string each: `INVOKESTATIC owner.name desc`, `NEW type`,
     * `PUSH n`, or the opcode name. Labels, lines and frames are left out.
     */
    fun ops(bytes: ByteArray, method: String): List<String> {
        val node = ClassNode().also { ClassReader(bytes).accept(it, 0) }
        val (name, desc) = method.split(" ")
        val m = node.methods.single { it.name == name && it.desc == desc }
        // Pseudo-instructions such as labels, line numbers and frames have opcode -1 and are
        // filtered out here.
        return m.instructions.toArray().filter { it.opcode >= 0 }.map {
            // Small constants all read as PUSH n, so ICONST_2, BIPUSH 2 and LDC 2 all become PUSH
            // 2, and tests need not know how an id was loaded.
            when (it) {
                is MethodInsnNode -> "${Printer.OPCODES[it.opcode]} ${it.owner}.${it.name} ${it.desc}"
                is TypeInsnNode -> "${Printer.OPCODES[it.opcode]} ${it.desc}"
                is IntInsnNode -> "PUSH ${it.operand}"
                is LdcInsnNode -> "PUSH ${it.cst}"
                is InsnNode -> if (it.opcode in ICONST_M1..ICONST_5) "PUSH ${it.opcode - ICONST_0}" else Printer.OPCODES[it.opcode]
                else -> Printer.OPCODES[it.opcode]
            }
        }
    }

    fun methods(bytes: ByteArray) = ClassNode().also { ClassReader(bytes).accept(it, 0) }.methods.map { "${it.name} ${it.desc}" }

    /**
     * Passes when the expected strings appear as one consecutive run anywhere in actual; anything
     * between them breaks the match.
     */
    fun assertSeq(actual: List<String>, vararg expected: String) =
        assertTrue("expected ${expected.toList()} in $actual", Collections.indexOfSubList(actual, expected.toList()) >= 0)

    /**
     * Structure, maxs and data flow checked by ASM's CheckClassAdapter.
     */
    fun check(bytes: ByteArray) = ClassReader(bytes).accept(CheckClassAdapter(ClassWriter(0), true), 0)
}

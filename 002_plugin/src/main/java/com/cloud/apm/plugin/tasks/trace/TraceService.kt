/*
 * Instruments the app's bytecode for method tracing: each traced method calls MethodAssistant
 * enter and exit with a numeric id, and Activity focus callbacks call MethodAssistant.at.
 * ClassTransform first feeds every class to scan, which collects superclass names, then every
 * class to rewrite, so isActivity can walk chains that cross class files and jars. Ids are handed
 * out in rewrite order, and the id-to-method mapping is written per variant after the pass.
 */
package com.cloud.apm.plugin.tasks.trace

import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.AppExtension
import com.cloud.apm.plugin.Const
import com.cloud.apm.plugin.utils.ClassTransform
import com.cloud.apm.plugin.utils.asmApi
import org.gradle.api.Project
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter
import java.io.File

/**
 * 方法插桩: `MethodAssistant.enter(id)` / `exit(id)` around every traced method, and
 * `MethodAssistant.at(activity, hasFocus)` in the Activities' focus callback.
 */
class TraceService {

    companion object {
        const val TAG = "APM-Trace"

        /**
         * 方法 id 映射文件, under `build/outputs/apm/<variant>/`: one `id owner.name descriptor` a line.
         */
        const val MAPPING_FILE = "methodMapping.txt"

        /**
         * The four Activity bases of [Const].
         */
        val ACTIVITY_BASES = setOf(
            Const.APM_ACTIVITY_CLASS, Const.APM_V7_ACTIVITY_CLASS,
            Const.APM_V4_ACTIVITY_CLASS, Const.APM_ANDROIDX_ACTIVITY_CLASS
        )

        /**
         * The `-keeppackage` prefixes of [Const.DEFAULT_BLOCK_TRACE].
         */
        val BLOCKED_PACKAGES = Const.DEFAULT_BLOCK_TRACE.lines()
            .filter { it.startsWith("-keeppackage ") }
            .map { it.removePrefix("-keeppackage ").trim() }
    }

    fun inject(android: AppExtension, project: Project) {
        val api = asmApi(project)
        android.registerTransform(TraceTransform(api, project))
    }

    /**
     * Named, not anonymous: AGP 3.0 reads the transform's canonical class name.
     */
    class TraceTransform(private val api: Int, private val project: Project) : ClassTransform("apmTrace") {
        /**
         * Replaced at each transform, so every variant gets fresh ids and a fresh mapping.
         */
        private var tracer = MethodTracer(api)

        override fun scan(bytes: ByteArray) = tracer.scan(bytes)

        override fun rewrite(bytes: ByteArray) = tracer.rewrite(bytes)

        override fun transform(invocation: TransformInvocation) {
            // Ids start at 1 for each variant.
            tracer = MethodTracer(api)
            // The scan and rewrite passes run here; the mapping is complete only after this
            // returns.
            super.transform(invocation)
            val file = File(project.buildDir, "outputs/apm/${invocation.context.variantName}/$MAPPING_FILE")
            file.parentFile.mkdirs()
            // Entries are joined by newlines with a final newline; with no traced methods the file
            // holds just a newline.
            file.writeText(tracer.mapping.joinToString("\n", postfix = "\n"))
            println("$TAG: ${tracer.mapping.size} methods traced, ids in $file")
        }
    }

    /**
     * Gives out method ids 1..[Const.METHOD_ID_DISPATCH]-1 in the order methods are rewritten;
     * past that, methods stay untraced.
     */
    class MethodTracer(private val api: Int = Opcodes.ASM9) {
        /**
         * Maps each internal class name to its superclass name for every scanned class; only
         * classes in the transform inputs appear.
         */
        private val superNames = HashMap<String, String>()
        private var nextId = 1

        /**
         * `id owner.name descriptor`, one entry per traced method.
         */
        val mapping = ArrayList<String>()

        /**
         * Records the superclass, so that Activity subclasses are known across classes.
         */
        fun scan(bytes: ByteArray) {
            val reader = ClassReader(bytes)
            // Classes without a superclass, such as java/lang/Object, add no entry.
            reader.superName?.let { superNames[reader.className] = it }
        }

        fun rewrite(bytes: ByteArray): ByteArray {
            // Scanning here too means a class given straight to rewrite still knows its own
            // superclass.
            scan(bytes)
            val reader = ClassReader(bytes)
            val name = reader.className
            val simpleName = name.substringAfterLast('/') + ".class"
            // UN_TRACE_CLASS entries are matched as substrings of the simple name with .class
            // appended, and BLOCKED_PACKAGES as prefixes of the internal name. Such classes come
            // back unchanged and use no id.
            if (Const.UN_TRACE_CLASS.any { simpleName.contains(it) } || BLOCKED_PACKAGES.any { name.startsWith(it) }) {
                return bytes
            }
            val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
            // AdviceAdapter needs EXPAND_FRAMES. The inserted calls add no branches, so the frames
            // read stay valid, and COMPUTE_MAXS covers the extra stack.
            reader.accept(TraceClassVisitor(writer, isActivity(name)), ClassReader.EXPAND_FRAMES)
            return writer.toByteArray()
        }

        /**
         * Follows recorded superclasses until one is a base: with C extends B and B extends a
         * base, C is an Activity. A link from outside the inputs ends the walk with false.
         */
        private fun isActivity(name: String): Boolean {
            var type = superNames[name]
            while (type != null) {
                if (type in ACTIVITY_BASES) return true
                type = superNames[type]
            }
            return false
        }

        private inner class TraceClassVisitor(cv: ClassVisitor, private val activity: Boolean) : ClassVisitor(api, cv) {
            private var className = ""
            private var superName: String? = null
            private var hasFocusMethod = false

            override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<out String>?) {
                className = name
                this.superName = superName
                super.visit(version, access, name, signature, superName, interfaces)
            }

            override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?): MethodVisitor? {
                val mv = super.visitMethod(access, name, descriptor, signature, exceptions) ?: return null
                val focus = activity && isFocusMethod(access, name, descriptor)
                hasFocusMethod = hasFocusMethod || focus
                // Abstract and native methods have no code to wrap, so they take no id; they still
                // count for hasFocusMethod.
                if (access and (Opcodes.ACC_ABSTRACT or Opcodes.ACC_NATIVE) != 0) return mv
                var id = 0
                // Once nextId reaches METHOD_ID_DISPATCH, id stays 0 and nothing is logged. The
                // visitor then inserts no enter or exit, though a focus call is still added.
                if (nextId < Const.METHOD_ID_DISPATCH) {
                    id = nextId++
                    mapping.add("$id $className.$name $descriptor")
                }
                return TraceMethodVisitor(mv, access, name, descriptor, id, focus)
            }

            override fun visitEnd() {
                // Only on top of a base, else `at` would run once per level of the hierarchy.
                if (!hasFocusMethod && superName in ACTIVITY_BASES) {
                    // Built with super.visitMethod, so the added method gets no id. It calls
                    // super.onWindowFocusChanged with this and the boolean, then at; COMPUTE_MAXS
                    // recomputes the maxima given here.
                    val mv = super.visitMethod(Opcodes.ACC_PUBLIC, Const.APM_ON_WINDOW_FOCUS_METHOD, Const.APM_ON_WINDOW_FOCUS_METHOD_ARGS, null, null)
                    mv.visitCode()
                    mv.visitVarInsn(Opcodes.ALOAD, 0)
                    mv.visitVarInsn(Opcodes.ILOAD, 1)
                    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, Const.APM_ON_WINDOW_FOCUS_METHOD, Const.APM_ON_WINDOW_FOCUS_METHOD_ARGS, false)
                    callAt(mv)
                    mv.visitInsn(Opcodes.RETURN)
                    mv.visitMaxs(2, 2)
                    mv.visitEnd()
                }
                super.visitEnd()
            }

            private fun isFocusMethod(access: Int, name: String, descriptor: String) =
                access and Opcodes.ACC_STATIC == 0 && name == Const.APM_ON_WINDOW_FOCUS_METHOD && descriptor == Const.APM_ON_WINDOW_FOCUS_METHOD_ARGS
        }

        private inner class TraceMethodVisitor(
            mv: MethodVisitor, access: Int, name: String, descriptor: String,
            private val id: Int, private val focus: Boolean
        ) : AdviceAdapter(api, mv, access, name, descriptor) {

            /**
             * AdviceAdapter calls this at the start of the body, or in a constructor after the
             * super or this call. In focus methods, at therefore runs before the method's own
             * code.
             */
            override fun onMethodEnter() {
                if (id != 0) assistant(Const.APM_METHOD_ASSISTANT_IN_METHOD, Const.APM_METHOD_ASSISTANT_IN_METHOD_DESC)
                if (focus) callAt(mv)
            }

            /**
             * AdviceAdapter calls this before every return and athrow in the method. An uncaught
             * exception thrown by a callee leaves the method without exit.
             */
            override fun onMethodExit(opcode: Int) {
                if (id != 0) assistant(Const.APM_METHOD_ASSISTANT_OUT_METHOD, Const.APM_METHOD_ASSISTANT_OUT_METHOD_DESC)
            }

            private fun assistant(method: String, descriptor: String) {
                // push picks the shortest constant instruction for the id value.
                push(id)
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, Const.APM_METHOD_ASSISTANT_CLASS, method, descriptor, false)
            }
        }

        /**
         * Loads this and local 1, the boolean argument, so it is used only where local 1 still
         * holds it: at method entry or in the added method.
         */
        private fun callAt(mv: MethodVisitor) {
            mv.visitVarInsn(Opcodes.ALOAD, 0)
            mv.visitVarInsn(Opcodes.ILOAD, 1)
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, Const.APM_METHOD_ASSISTANT_CLASS, Const.APM_METHOD_ASSISTANT_WINDOW_FOCUS_METHOD, Const.APM_METHOD_ASSISTANT_WINDOW_FOCUS_METHOD_DESC, false)
        }
    }
}

/*
 * Rewrites the bytecode of every class outside the SDK's own package so that network and WebView
 * traffic passes through the SDK. Results of URL.openConnection go through
 * URLConnectionHook.proxy, clients given to setWebViewClient get wrapped, and the no-argument
 * constructors of the OkHttp 3 builder and the OkHttp 2 client add the SDK's interceptor before
 * returning. TrafficClassVisitor decides per method whether it is such a constructor, and
 * TrafficMethodVisitor makes the instruction changes.
 */
package com.cloud.apm.plugin.tasks.traffic

import com.android.build.gradle.AppExtension
import com.cloud.apm.plugin.utils.ClassTransform
import com.cloud.apm.plugin.utils.asmApi
import org.gradle.api.Project
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * 网络插桩: routes URLConnection, OkHttp 3, OkHttp 2 and WebView traffic through the SDK's hooks.
 */
class TrafficService {

    companion object {
        const val TAG = "APM-Traffic"

        /**
         * 不插桩的包: the SDK itself, whose uploads must not be recorded.
         */
        const val SDK_PACKAGE = "com/cloud/apm/"

        const val URL_CLASS = "java/net/URL"
        const val URL_CONNECTION_DESC = "Ljava/net/URLConnection;"
        const val URL_HOOK_CLASS = "com/cloud/apm/services/network/http/urlconnection/URLConnectionHook"
        /**
         * Takes and returns a URLConnection, so the hook's result replaces the original on the
         * operand stack.
         */
        const val URL_HOOK_DESC = "(Ljava/net/URLConnection;)Ljava/net/URLConnection;"

        const val OKHTTP3_BUILDER_CLASS = "okhttp3/OkHttpClient\$Builder"
        const val OKHTTP3_INTERCEPTOR_CLASS = "com/cloud/apm/services/network/http/okhttp/interceptor/APMCapInterceptor"

        const val OKHTTP2_CLIENT_CLASS = "com/squareup/okhttp/OkHttpClient"
        const val OKHTTP2_INTERCEPTOR_CLASS = "com/cloud/apm/services/network/http/okhttp/interceptor/APMOkHttp2Interceptor"

        /**
         * Used both to match setWebViewClient calls and as the wrapper's constructor descriptor,
         * which takes the same client.
         */
        const val WEBVIEW_CLIENT_DESC = "(Landroid/webkit/WebViewClient;)V"
        const val WEBVIEW_WRAPPER_CLASS = "com/cloud/apm/services/network/webview/wrapper/APMWrapWebViewClient"

        /**
         * Rewrites one class file; classes of [SDK_PACKAGE] come back unchanged.
         */
        fun rewrite(bytes: ByteArray, api: Int = Opcodes.ASM9): ByteArray {
            val reader = ClassReader(bytes)
            // Internal names use slashes, so the prefix test matches the package and its
            // subpackages.
            if (reader.className.startsWith(SDK_PACKAGE)) return bytes
            val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
            // Flags 0 keep the stack map frames as read; the inserted code has no branches, and
            // COMPUTE_MAXS raises the maximum stack.
            reader.accept(TrafficClassVisitor(api, writer), 0)
            return writer.toByteArray()
        }
    }

    fun inject(android: AppExtension, project: Project) {
        val api = asmApi(project)
        android.registerTransform(TrafficTransform(api))
    }

    /**
     * Named, not anonymous: AGP 3.0 reads the transform's canonical class name.
     */
    class TrafficTransform(private val api: Int) : ClassTransform("apmTraffic") {
        /**
         * Calls the companion's two-argument rewrite with this transform's API level.
         */
        override fun rewrite(bytes: ByteArray) = rewrite(bytes, api)
    }

    private class TrafficClassVisitor(api: Int, cv: ClassVisitor) : ClassVisitor(api, cv) {
        private var className = ""

        override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<out String>?) {
            className = name
            super.visit(version, access, name, signature, superName, interfaces)
        }

        override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?): MethodVisitor? {
            val mv = super.visitMethod(access, name, descriptor, signature, exceptions) ?: return null
            // Inside the OkHttp libraries: the no-argument constructors that every client goes through.
            val clientInit = name == "<init>" && descriptor == "()V" &&
                (className == OKHTTP3_BUILDER_CLASS || className == OKHTTP2_CLIENT_CLASS)
            // clientClass is null for every other method, so only the call rewrites apply there.
            return TrafficMethodVisitor(api, mv, if (clientInit) className else null)
        }
    }

    private class TrafficMethodVisitor(api: Int, mv: MethodVisitor, private val clientClass: String?) : MethodVisitor(api, mv) {

        override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
            // Matched by name and descriptor for any owner, so WebView subclasses are covered too;
            // only invokevirtual calls qualify.
            val webView = opcode == Opcodes.INVOKEVIRTUAL && name == "setWebViewClient" && descriptor == WEBVIEW_CLIENT_DESC
            if (webView) {
                // [view, client] -> [view, new APMWrapWebViewClient(client)]
                super.visitTypeInsn(Opcodes.NEW, WEBVIEW_WRAPPER_CLASS)
                // Stack trace: new gives [view, client, w]; DUP_X1 gives [view, w, client, w];
                // SWAP gives [view, w, w, client]; the constructor consumes w and client, leaving
                // [view, w] for the original call.
                super.visitInsn(Opcodes.DUP_X1)
                super.visitInsn(Opcodes.SWAP)
                super.visitMethodInsn(Opcodes.INVOKESPECIAL, WEBVIEW_WRAPPER_CLASS, "<init>", WEBVIEW_CLIENT_DESC, false)
            }
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            // Matches any openConnection on java/net/URL that returns URLConnection, with or
            // without a Proxy argument; calls through another declared owner are left alone.
            if (opcode == Opcodes.INVOKEVIRTUAL && owner == URL_CLASS && name == "openConnection" && descriptor.endsWith(")$URL_CONNECTION_DESC")) {
                super.visitMethodInsn(Opcodes.INVOKESTATIC, URL_HOOK_CLASS, "proxy", URL_HOOK_DESC, false)
            }
        }

        override fun visitInsn(opcode: Int) {
            // Before each return of the builder's constructor this adds this.addInterceptor(new
            // interceptor), and the returned builder is popped.
            if (opcode == Opcodes.RETURN && clientClass == OKHTTP3_BUILDER_CLASS) {
                super.visitVarInsn(Opcodes.ALOAD, 0)
                newObject(OKHTTP3_INTERCEPTOR_CLASS)
                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, OKHTTP3_BUILDER_CLASS, "addInterceptor", "(Lokhttp3/Interceptor;)L$OKHTTP3_BUILDER_CLASS;", false)
                super.visitInsn(Opcodes.POP)
            } else if (opcode == Opcodes.RETURN && clientClass == OKHTTP2_CLIENT_CLASS) {
                super.visitVarInsn(Opcodes.ALOAD, 0)
                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, OKHTTP2_CLIENT_CLASS, "interceptors", "()Ljava/util/List;", false)
                newObject(OKHTTP2_INTERCEPTOR_CLASS)
                super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z", true)
                super.visitInsn(Opcodes.POP)
            }
            super.visitInsn(opcode)
        }

        /**
         * NEW, DUP and the no-argument constructor leave one initialized instance on the stack.
         */
        private fun newObject(type: String) {
            super.visitTypeInsn(Opcodes.NEW, type)
            super.visitInsn(Opcodes.DUP)
            super.visitMethodInsn(Opcodes.INVOKESPECIAL, type, "<init>", "()V", false)
        }
    }
}

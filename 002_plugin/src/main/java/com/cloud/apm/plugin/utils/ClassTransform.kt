/*
 * Provides the ASM API level and a base Gradle transform shared by the trace and traffic
 * instrumentation. ClassTransform reads all directory and jar inputs twice. The first pass hands
 * every class to scan; the second writes each input to its output location, passing class files
 * through rewrite and copying the rest. A subclass can therefore rely on scan having seen every
 * class before the first rewrite.
 */
package com.cloud.apm.plugin.utils

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.cloud.apm.plugin.Const
import org.gradle.api.Project
import org.objectweb.asm.Opcodes
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * ASM API level: the project property [Const.APM_PROPERTY_ASM_API_KEY] as 5..9 (ASM5..ASM9),
 * ASM9 when it is not set.
 */
fun asmApi(project: Project): Int {
    // No property means ASM9; a set value is parsed after trimming.
    val value = project.findProperty(Const.APM_PROPERTY_ASM_API_KEY) ?: return Opcodes.ASM9
    val level = value.toString().trim().toIntOrNull()
    if (level == null || level !in 5..9) {
        throw APMPluginErrorException("${Const.APM_PROPERTY_ASM_API_KEY} must be 5..9, not '$value'.")
    }
    // ASM's API constants are the version shifted left 16 bits: 9 gives 589824, the value of
    // Opcodes.ASM9.
    return level shl 16
}

/**
 * Non-incremental transform over all classes of the app and its libraries: every class file of
 * the inputs goes through [rewrite], other files are copied. The legacy Transform API members
 * used here exist from AGP 3.0 on.
 */
abstract class ClassTransform(private val transformName: String) : Transform() {

    override fun getName() = transformName

    override fun getInputTypes(): Set<QualifiedContent.ContentType> =
        setOf(QualifiedContent.DefaultContentType.CLASSES)

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = mutableSetOf(
        QualifiedContent.Scope.PROJECT,
        QualifiedContent.Scope.SUB_PROJECTS,
        QualifiedContent.Scope.EXTERNAL_LIBRARIES
    )

    /**
     * Every build reprocesses every input, so outputs are deleted and rebuilt in full.
     */
    override fun isIncremental() = false

    /**
     * Sees every class once before the first [rewrite].
     */
    open fun scan(bytes: ByteArray) {}

    abstract fun rewrite(bytes: ByteArray): ByteArray

    override fun transform(invocation: TransformInvocation) {
        val output = invocation.outputProvider
        output.deleteAll()
        val dirs = invocation.inputs.flatMap { it.directoryInputs }
        val jars = invocation.inputs.flatMap { it.jarInputs }
        dirs.forEach { dir -> classFiles(dir.file).forEach { scan(it.readBytes()) } }
        jars.forEach { jar ->
            ZipFile(jar.file).use { zip ->
                zip.entries().asSequence().filter { isClass(it.name) }.forEach { scan(zip.getInputStream(it).readBytes()) }
            }
        }
        dirs.forEach { dir ->
            val dest = output.getContentLocation(dir.name, dir.contentTypes, dir.scopes, Format.DIRECTORY)
            // Files are sorted by path, directories come before jars, and jar entries keep their
            // zip order. For the same inputs, class order and trace ids therefore repeat from
            // build to build.
            dir.file.walkTopDown().filter { it.isFile }.sorted().forEach { file ->
                val target = File(dest, file.relativeTo(dir.file).path)
                target.parentFile.mkdirs()
                val bytes = file.readBytes()
                target.writeBytes(if (isClass(file.name)) rewrite(bytes) else bytes)
            }
        }
        jars.forEach { jar ->
            val dest = output.getContentLocation(jar.name, jar.contentTypes, jar.scopes, Format.JAR)
            dest.parentFile.mkdirs()
            ZipFile(jar.file).use { zip ->
                ZipOutputStream(dest.outputStream()).use { out ->
                    zip.entries().asSequence().forEach { entry ->
                        val bytes = zip.getInputStream(entry).readBytes()
                        // Only the entry name is carried into the new jar.
                        out.putNextEntry(ZipEntry(entry.name))
                        out.write(if (isClass(entry.name)) rewrite(bytes) else bytes)
                        out.closeEntry()
                    }
                }
            }
        }
    }

    private fun classFiles(dir: File) = dir.walkTopDown().filter { it.isFile && isClass(it.name) }.sorted()

    /**
     * Entries under META-INF, such as multi-release copies, and module-info are neither scanned
     * nor rewritten, only copied.
     */
    private fun isClass(name: String) =
        name.endsWith(".class") && !name.startsWith("META-INF/") && !name.endsWith("module-info.class")
}

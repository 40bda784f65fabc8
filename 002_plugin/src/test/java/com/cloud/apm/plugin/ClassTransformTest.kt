/*
 * Builds by hand what AGP would pass to a transform, one class directory and one jar, and runs
 * TrafficService.TrafficTransform over them once. Each input holds one class file and one
 * non-class file, and the output provider maps every content name to a path under out. The
 * directory's class must equal a direct TrafficService.rewrite of its bytes, and the jar's OkHttp
 * builder must come out with the interceptor added. The text file and the manifest must arrive
 * unchanged. The invocation is not incremental, with no changed files and a NOTCHANGED jar.
 */
package com.cloud.apm.plugin

import com.android.build.api.transform.*
import com.cloud.apm.plugin.Fixtures.cls
import com.cloud.apm.plugin.Fixtures.init
import com.cloud.apm.plugin.tasks.traffic.TrafficService
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.objectweb.asm.Opcodes
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * One run through Transform.transform with a directory and a jar, as AGP hands them over.
 */
class ClassTransformTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Both inputs extend this, so each reports class files of the project scope, and its name
     * picks its output location through getContentLocation.
     */
    private open class Content(private val name: String, private val file: File) : QualifiedContent {
        override fun getName() = name
        override fun getFile() = file
        override fun getContentTypes(): Set<QualifiedContent.ContentType> = setOf(QualifiedContent.DefaultContentType.CLASSES)
        override fun getScopes(): MutableSet<in QualifiedContent.Scope> = mutableSetOf(QualifiedContent.Scope.PROJECT)
    }

    @Test
    fun rewritesClassesOfDirectoriesAndJarsAndCopiesTheRest() {
        val net = cls("app/Net", methods = arrayOf(init()))
        // The escaped dollar sign gives the JVM name okhttp3/OkHttpClient$Builder, the class the
        // final assertions expect to find rewritten inside the jar.
        val builder = cls("okhttp3/OkHttpClient\$Builder", methods = arrayOf(init()))
        val dir = tmp.newFolder("classes")
        File(dir, "app").mkdirs()
        File(dir, "app/Net.class").writeBytes(net)
        File(dir, "app/note.txt").writeText("kept")
        val jar = tmp.newFile("okhttp.jar")
        ZipOutputStream(jar.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("okhttp3/OkHttpClient\$Builder.class")); zip.write(builder)
            zip.putNextEntry(ZipEntry("META-INF/MANIFEST.MF")); zip.write("Manifest-Version: 1.0\n".toByteArray())
        }
        val out = tmp.newFolder("out")
        val input = object : TransformInput {
            override fun getDirectoryInputs() = listOf(object : Content("dir", dir), DirectoryInput {
                override fun getChangedFiles() = emptyMap<File, Status>()
            })
            override fun getJarInputs() = listOf(object : Content("jar", jar), JarInput {
                override fun getStatus() = Status.NOTCHANGED
            })
        }
        val invocation = object : TransformInvocation {
            // Any use of the context by transform would throw here and fail the test.
            override fun getContext() = throw UnsupportedOperationException()
            override fun getInputs() = listOf(input)
            override fun getReferencedInputs() = emptyList<TransformInput>()
            override fun getSecondaryInputs() = emptyList<SecondaryInput>()
            override fun isIncremental() = false
            override fun getOutputProvider() = object : TransformOutputProvider {
                override fun deleteAll() = out.listFiles()!!.forEach { it.deleteRecursively() }
                // Jars go to out/<name>.jar and directories to out/<name>, so the inputs named jar
                // and dir land at out/jar.jar and out/dir.
                override fun getContentLocation(name: String, types: Set<QualifiedContent.ContentType>, scopes: MutableSet<in QualifiedContent.Scope>, format: Format) =
                    File(out, if (format == Format.JAR) "$name.jar" else name)
            }
        }
        TrafficService.TrafficTransform(Opcodes.ASM9).transform(invocation)

        assertArrayEquals(TrafficService.rewrite(net), File(out, "dir/app/Net.class").readBytes())
        assertEquals("kept", File(out, "dir/app/note.txt").readText())
        ZipFile(File(out, "jar.jar")).use { zip ->
            val rewritten = zip.getInputStream(zip.getEntry("okhttp3/OkHttpClient\$Builder.class")).readBytes()
            assertTrue(Fixtures.ops(rewritten, "<init> ()V").contains("NEW com/cloud/apm/services/network/http/okhttp/interceptor/APMCapInterceptor"))
            assertEquals("Manifest-Version: 1.0\n", zip.getInputStream(zip.getEntry("META-INF/MANIFEST.MF")).reader().readText())
        }
    }
}

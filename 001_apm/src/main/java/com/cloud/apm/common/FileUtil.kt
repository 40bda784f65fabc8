/*
 * Reads and writes UTF-8 text, logging failures through ErrorLog and returning "", null or false
 * instead of throwing. The readFile overloads chain: a path becomes a File, a File becomes a
 * FileInputStream, and a stream is wrapped in an InputStreamReader and BufferedReader that a
 * caller-supplied block consumes. The plain-text variant passes readLines as that block. Each
 * layer that opens a stream closes it in finally. writeFile takes the same File-to-stream route,
 * through OutputStreamWriter.
 */
package com.cloud.apm.common

import com.cloud.apm.common.log.ErrorLog
import com.cloud.apm.common.transport.StreamUtil
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

object FileUtil {
    private const val TAG: String = "FileUtil"

    fun readFile(filePath: String): String {
        var content: String = ""
        try {
            val file = File(filePath)
            // A missing file returns "" without any log entry; passing the same File to
            // readFile(File) would log the open failure instead.
            if (file.exists()) {
                content = readFile(file)
            }
        } catch (e: java.lang.Exception) {
            ErrorLog.readFileError(TAG, filePath, e.message ?: "")
        }
        return content
    }

    /**
     * 读取文件内容
     */
    fun readFile(file: File?): String {
        var fis: FileInputStream? = null
        var content: String = ""
        try {
            // A null file makes the FileInputStream constructor throw, which is logged and gives
            // "".
            fis = FileInputStream(file)
            content = readFile(fis)
        } catch (e: Exception) {
            ErrorLog.readFileError(TAG, fis.toString(), e.message ?: "")
        } finally {
            StreamUtil.closeQuietly(fis)
        }
        return content
    }

    /**
     * 读取文件内容
     */
    fun readFile(fileInputStream: InputStream): String = readFile(fileInputStream) {
        // Every line gets a trailing "\n", so content "a\nb" comes back as "a\nb\n". A null from
        // the block becomes "".
        it.readLines()
    } ?: ""


    /**
     * 读取文件内容
     */
    fun <Type> readFile(fileInputStream: InputStream,
                        bufferedReaderBlock: (BufferedReader) -> Type): Type? {
        var result: Type? = null
        try {
            result = readFile(fileInputStream, "UTF-8", bufferedReaderBlock)
        } catch (e: Exception) {
            ErrorLog.readFileError(TAG, fileInputStream.toString(), e.message ?: "")
        } finally {
            // This closes the stream the caller passed in, so it cannot be read again after this
            // call.
            StreamUtil.closeQuietly(fileInputStream)
        }
        return result
    }

    /**
     * 读取文件内容
     */
    fun <Type> readFile(file: File?, bufferedReaderBlock: (BufferedReader) -> Type): Type? {
        var fis: FileInputStream? = null
        var result: Type? = null
        try {
            fis = FileInputStream(file)
            result = readFile(fis, "UTF-8", bufferedReaderBlock)
        } catch (e: Exception) {
            ErrorLog.readFileError(TAG, fis.toString(), e.message ?: "")
        } finally {
            StreamUtil.closeQuietly(fis)
        }
        return result
    }

    /**
     * 读取文件内容
     */
    fun <Type> readFile(fileInputStream: InputStream,
                        charset: String? = "UTF-8",
                        bufferedReaderBlock: (BufferedReader) -> Type
    ): Type? {
        var result: Type? = null
        // Locking on the stream object serializes concurrent reads that share one stream.
        synchronized(fileInputStream) {
            var isr: InputStreamReader? = null
            var reader: BufferedReader? = null
            try {
                isr = InputStreamReader(fileInputStream, charset)
                reader = BufferedReader(isr)
                result = bufferedReaderBlock(reader)
            } catch (t: Throwable) {
                ErrorLog.readFileError(TAG, fileInputStream.toString(), t.message ?: "")
            } finally {
                // Closing the BufferedReader also closes isr and the wrapped stream; the later
                // closes act on already closed objects.
                StreamUtil.closeQuietly(reader)
                StreamUtil.closeQuietly(isr)
            }
        }
        return result
    }


    /**
     * 写入文件
     */
    fun writeFile(file: File?, content: String): Boolean {
        var fos: FileOutputStream? = null
        var isSuccess = false
        try {
            // A null file throws here and gives false. An existing file is truncated before
            // writing.
            fos = FileOutputStream(file)
            isSuccess = writeFile(fos, content)
        } catch (e: Exception) {
            ErrorLog.writeFileError(TAG, e.message ?: "")
        } finally {
            StreamUtil.closeQuietly(fos)
        }
        return isSuccess
    }

    /**
     * 写入文件
     */
    fun writeFile(fileOutputStream: FileOutputStream, content: String): Boolean {
        var isSuccess = false
        var writer: OutputStreamWriter? = null
        try {
            writer = OutputStreamWriter(fileOutputStream, "UTF-8")
            writer.write(content)
            // Flushed before success is marked, so content that cannot reach the file gives false.
            // Closing the writer also closes the FileOutputStream.
            writer.flush()
            isSuccess = true
        } catch (t: Throwable) {
            ErrorLog.writeFileError(TAG, t.message ?: "")
        } finally {
            StreamUtil.closeQuietly(writer)
        }
        return isSuccess
    }


    /**
     * 逐行读取内容，每行经 block 处理后以换行拼接
     */
    fun BufferedReader.readLines(block: (String, Int) -> String = { line, _ -> line }): String {
        // The index counts lines from 0 and is passed to block along with each line. With block {
        // l, i -> "$i:$l" }, input "x\ny" gives "0:x\n1:y\n". An empty reader gives "".
        var line: String? = readLine()
        var index: Int = 0
        val strBuilder: StringBuilder = StringBuilder()
        while (line != null) {
            strBuilder.append(block(line, index)).append("\n")
            line = readLine()
            index++
        }
        return strBuilder.toString()
    }
}

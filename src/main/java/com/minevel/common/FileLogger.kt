/*
 * Writes log lines into size-capped files in the app's cache folder, doing all file work on one
 * dedicated HandlerThread. Each log call formats its line on that thread through execute. The
 * constructor posts setup work first. That setup records package details and creates the folder,
 * then prepare opens the first file. Because the handler runs posted commands in order, later
 * writes follow this setup. When a line would push the current file to MAX_FILE_SIZE, prepare
 * seals that file, opens a fresh one and prunes old files. A delayed flush batches writes. destroy
 * posts a final flush and close, then stops the thread.
 */
package com.minevel.common

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The mutable fields below are read and written only inside commands run on workerThread, so they
 * need no locking.
 */
internal class FileLogger(context: Context) : MinevelLogger.ShareLogger() {
    val logFolder: File

    private val destroyed = AtomicBoolean(false)
    private val pid = Process.myPid()
    private val workerThread = HandlerThread(FileLogger::class.java.simpleName).also { it.start() }
    private val workerHandler = Handler(workerThread.looper)

    private var currentFile: File? = null
    private var currentFileSize = 0L
    private var filenameTail = ""
    private var outputStream: OutputStream? = null
    private var packageVersionInfo: String? = null
    private var packageUid: String? = null
    private var packageFirstInstallTime: String? = null
    private var packageLastUpdateTime: String? = null

    private val flushRunnable = Runnable {
        outputStream?.flush()
    }

    init {
        // Falls back to internal cache storage when external cache is unavailable.
        logFolder = File(context.externalCacheDir ?: context.cacheDir, FOLDER_NAME)

        execute {
            // A process named "com.app:remote" gives the tail "remote", so each process writes to
            // its own files.
            filenameTail = getFilenameTail(context)

            try {
                val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    context.packageManager.getPackageInfo(context.packageName, 0)
                }
                packageVersionInfo = buildString {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        append(info.versionName).append('(').append(info.longVersionCode)
                    } else {
                        append(info.versionName).append('(').append(info.versionCode)
                    }
                    append(')')
                }.toString()
                // Holds the text "null" if applicationInfo is missing.
                packageUid = info.applicationInfo?.uid.toString()
                packageFirstInstallTime = DATETIME_FORMAT.format(Date(info.firstInstallTime))
                packageLastUpdateTime = DATETIME_FORMAT.format(Date(info.lastUpdateTime))
            } catch (e: Throwable) {
            }

            // If the folder cannot be created, prepare never runs and outputStream stays null, so
            // log silently writes nothing.
            if (!logFolder.exists() && !logFolder.mkdirs()) {
                internalLog("create log folder failed: %s", logFolder)
                return@execute
            }
            prepare()

            internalLog("create file logger: %s, maxSize=%d, singleSize=%d", filenameTail, MAX_TOTAL_SIZE, MAX_FILE_SIZE)
        }
    }

    override fun wtf(message: String, vararg args: Any?) {
        super.wtf(message, *args)
        // wtf entries are flushed at once instead of waiting for the delayed flush.
        execute {
            flush()
        }
    }

    override fun wtf(throwable: Throwable) {
        super.wtf(throwable)
        execute {
            flush()
        }
    }

    override fun wtf(throwable: Throwable, message: String, vararg args: Any?) {
        super.wtf(throwable, message, *args)
        execute {
            flush()
        }
    }

    override fun destroy() {
        // Repeat calls return early, so the worker thread is quit only once.
        if (destroyed.get()) {
            internalLog("destroy and already destroyed")
            return
        }
        destroyed.set(true)
        // Posted directly: execute drops every command once destroyed is set.
        workerHandler.post {
            internalLog("destroy")
            flush()
            try {
                outputStream?.close()
            } catch (e: Throwable) {
                internalLog("close output stream failed: %s", currentFile, e)
            } finally {
                outputStream = null
            }
            // quitSafely lets commands already queued ahead of this one finish first; execute
            // drops any posted later.
            workerThread.quitSafely()
        }
    }

    fun flush() {
        // Cancels a pending delayed flush, because the flush below makes it redundant.
        workerHandler.removeCallbacks(flushRunnable)
        // On the worker thread, such as when called from prepare, this runs inline, so the buffer
        // is flushed before the stream is closed.
        execute {
            flushRunnable.run()
        }
    }

    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        super.log(priority, tag, message, throwable)

        // Captured on the caller's thread: inside the posted block myTid would give the worker's
        // id.
        val tid = Process.myTid()
        execute {
            val line = String.format(Locale.US, "%s [%d-%d] %s [%s]: %s\n",
                DATETIME_FORMAT.format(Date()), pid, tid, PRIORITY_TAGS[priority], tag, message)
            val bytes = line.toByteArray(Charsets.UTF_8)

            // For example, 1,048,500 bytes written plus a 100-byte line gives 1,048,600, which is
            // at least 1,048,576, so a new file is started before this line.
            if (currentFileSize + bytes.size >= MAX_FILE_SIZE) {
                prepare()
            }

            // Skipped when no stream could be opened; the line is then lost.
            outputStream?.apply {
                write(bytes)
                currentFileSize += bytes.size

                // Removing and re-posting restarts the delay, so a flush happens 15 s after the
                // last line of a burst.
                workerHandler.removeCallbacks(flushRunnable)
                workerHandler.postDelayed(flushRunnable, DELAY_FLUSH)
            }
        }
    }

    // Keeps the newest files and deletes the older ones once their total size reaches MAX_TOTAL_SIZE.
    private fun deleteFiles() {
        val fileArray = logFolder.listFiles()
        if (fileArray != null) {
            // Newest first, so the running sum keeps the most recent files.
            fileArray.sortByDescending { it.lastModified() }
            var totalSize = 0L
            var removing = false
            for (file in fileArray) {
                val length = file.length()
                val size = totalSize + length
                // For example, newest sizes of 4 MB, 4 MB and 3 MB reach 11 MB on the third file,
                // so that file and every older one are deleted.
                if (size >= MAX_TOTAL_SIZE) {
                    removing = true
                }
                if (removing) {
                    if (file.delete()) {
                        internalLog("delete cache file: %s", file)
                    } else {
                        internalLog("delete cache file failed: %s", file)
                    }
                    totalSize -= length
                } else {
                    totalSize = size
                }
            }
        }
    }

    private fun execute(command: Runnable) {
        if (destroyed.get()) {
            return
        }
        // Running inline when already on the worker keeps nested calls synchronous; posting them
        // would queue them behind later work.
        if (Looper.myLooper() == workerThread.looper) {
            command.run()
        } else {
            workerHandler.post(command)
        }
    }

    private fun getFilenameTail(context: Context): String {
        var name = getProcessName(context)
        if (name != null && name.startsWith(context.packageName)) {
            name = name.substring(context.packageName.length)
        }
        // A null or empty name, including the main process's own package name, becomes "main".
        if (name.isNullOrEmpty()) {
            name = MAIN_PROCESS_NAME
        } else if (name.startsWith(":") || name.startsWith(".")) {
            name = name.substring(1)
        }
        return name
    }

    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    private fun getProcessName(context: Context): String? {
        try {
            Class.forName("android.app.ActivityThread").also {
                val activityThread = it.getDeclaredMethod("currentActivityThread").invoke(null)
                if (activityThread != null) {
                    val name = it.getDeclaredMethod("getProcessName").invoke(activityThread)
                    return name as? String
                }
            }
        } catch (e: Throwable) {
            internalLog("get process name fail", e)
            val pid = Process.myPid()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.also { manager ->
                val processes = manager.runningAppProcesses
                if (processes == null) {
                    internalLog("unable to get running processes")
                } else {
                    for (info in processes) {
                        if (info.pid == pid) {
                            return info.processName
                        }
                    }
                }
            }
        }
        return ""
    }

    private fun internalLog(format: String, vararg args: Any?, throwable: Throwable? = null) {
        // Calls the parent's log directly, bypassing this class's override, so these diagnostics
        // do not queue a file write and cannot recurse.
        super.log(Log.DEBUG, FileLogger::class.java.simpleName, String.format(format, *args), throwable)
    }

    /**
     * Must run on the worker thread. It closes the current file with an end marker, then opens a
     * timestamped one and writes a header. Header bytes count toward currentFileSize.
     */
    private fun prepare() {
        try {
            outputStream?.write("\n==== End of File ====".toByteArray(Charsets.UTF_8))
            flush()
            outputStream?.close()
        } catch (e: Throwable) {
            internalLog("close stream failed: %s", currentFile, e)
        } finally {
            outputStream = null
        }
        // Millisecond timestamps keep names unique per process. A clash is deleted below so the
        // new file starts empty.
        val file = File(logFolder, FILE_NAME_FORMAT.format(Date()) + "_" + filenameTail + FILENAME_EXTENSION)
        if (file.exists()) {
            if (file.delete()) {
                internalLog("delete active file: %s", file)
            } else {
                internalLog("delete active file failed: %s", file)
            }
        }
        if (file.createNewFile()) {
            internalLog("create new file: %s", file)
        } else {
            internalLog("create new file failed: %s", file)
            // Returning here leaves outputStream null and skips pruning.
            return
        }
        try {
            currentFileSize = 0
            currentFile = file
            BufferedOutputStream(FileOutputStream(file)).also {
                outputStream = it
            }.apply {
                arrayOf(
                    String.format("==== Build=%s, Version=%s, UID=%s, API=%d, Model=%s ====\n",
                        "release", packageVersionInfo, packageUid, Build.VERSION.SDK_INT, Build.MODEL),
                    String.format("==== Installed=%s, Updated=%s ====\n\n", packageFirstInstallTime, packageLastUpdateTime)
                ).map {
                    val bytes = it.toByteArray(Charsets.UTF_8)
                    write(bytes)
                    currentFileSize += bytes.size
                }
                // Calls the class's flush, not the stream's, so the header reaches disk right
                // away.
                this@FileLogger.flush()
            }
        } catch (e: Throwable) {
            internalLog("create output stream failed: %s", file, e)
            outputStream = null
        }
        // Runs after the new file exists, so it competes with older files for the 10 MB total.
        deleteFiles()
    }

    companion object {
        private val FILE_NAME_FORMAT = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US)
        private val DATETIME_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

        const val MAX_TOTAL_SIZE = 10 * 1024 * 1024
        const val MAX_FILE_SIZE = 1024 * 1024

        private const val FILENAME_EXTENSION = ".log"
        private const val FOLDER_NAME = "minevel-log"
        private const val MAIN_PROCESS_NAME = "main"
        private const val DELAY_FLUSH = 15000L

        /**
         * Indexes 0 and 1 are unused; 2 to 7 are padded to equal width.
         */
        private val PRIORITY_TAGS = arrayOf("", "", "VERB  ", "DEBUG ", "INFO  ", "WARN  ", "ERROR ", "ASSERT")
    }
}

/*
 * Runs a GIF frame export off the main thread and reports its progress and result to a progress
 * dialog through a view model. Each start method checks its nullable arguments, wraps them in one
 * of two FrameWriteTask subclasses, and passes the task to WriterViewModel.writeAsync. One
 * subclass writes each frame as its own file; the other writes all frames through a single
 * CompressionWriter. The task runs on Dispatchers.IO, posting ProgressState values up to 1 and
 * then a MessageState holding the result text. The activity observes that state: progress opens or
 * updates the dialog, and a message closes the dialog and is shown only once.
 */
package jp.alvetor.gifframeviewer.ui.activity

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import dialog.ProgressDialog
import jp.alvetor.gifframeviewer.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import p0.a_2
import storage.CompressionWriter
import storage.StorageHelper
import java.io.File
import java.io.IOException

class MainActivity2 : WriteActivity() {

    /**
     * viewModels() keeps the same WriterViewModel across configuration changes, so a write started
     * before a rotation keeps reporting to the recreated activity.
     */
    private val viewModel: WriterViewModel by viewModels()
    /**
     * This is null whenever no dialog is open, because dismissDialog clears it; showDialog then
     * builds a fresh one.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Holds the inputs for one export and the shared helpers for the result text and media
     * scanning. A subclass's write returns the message to show and can report progress as a
     * fraction.
     */
    abstract class FrameWriteTask {
        constructor(
            context: Context,
            gifUri: Uri,
            frameNumbers: IntArray,
            format: Bitmap.CompressFormat,
        ) {
            this.context = context
            this.gifUri = gifUri
            this.frameNumbers = frameNumbers
            this.format = format
        }

        /**
         * The callback receives completed/total after every frame, whether that frame failed or
         * not.
         */
        abstract suspend fun write(onProgress: ((Float) -> Unit)?): String

        /**
         * The saved count is the total minus the failures. For example, 10 frames with 3
         * IOExceptions gives 7 saved and 3 errors in the two-count string. With 0 errors, the
         * shorter string with only the saved count and destName is used.
         */
        protected fun buildResultMessage(errorCount: Int, destName: String?): String =
            if (errorCount == 0) {
                context.getString(
                    R.string.msg_completed_save_images_no_error,
                    frameNumbers.size - errorCount,
                    destName,
                )
            } else {
                context.getString(
                    R.string.msg_completed_save_images,
                    frameNumbers.size - errorCount,
                    errorCount,
                    destName,
                )
            }

        // Registers the written files with the media store, all with the same MIME type.
        protected fun scanSavedFiles(mimeType: String?, paths: Array<String>) {
            // Builds a MIME array of the same length as paths, with one entry per path; no
            // completion callback is registered.
            MediaScannerConnection.scanFile(context, paths, Array(paths.size) { mimeType }, null)
        }

        private val context: Context
        /**
         * lazy creates the helper only when write first uses it, and that one instance serves
         * every frame of the task.
         */
        protected val writeFrameManager: StorageHelper by lazy { StorageHelper(context) }
        protected val gifUri: Uri
        protected val frameNumbers: IntArray
        protected val format: Bitmap.CompressFormat
    }

    /**
     * Writes each selected frame as a separate file through StorageHelper.writeFrame. A non-null
     * destination means the written files are also handed to the media scanner.
     */
    private class FrameFileWriter(
        context: Context,
        private val dir: a_2,
        gifUri: Uri,
        frameNumbers: IntArray,
        format: Bitmap.CompressFormat,
        private val destination: File?,
    ) : FrameWriteTask(context, gifUri, frameNumbers, format) {

        override suspend fun write(onProgress: ((Float) -> Unit)?): String {
            // The path list exists only when destination is given; otherwise nothing is collected
            // or scanned.
            val savedFileList = if (null != destination) {
                ArrayList<String>(frameNumbers.size)
            } else {
                null
            }
            var errorCount = 0
            try {
                frameNumbers.forEachIndexed { index, frameNum ->
                    try {
                        // The file name returned for each frame is joined to destination to form
                        // the path that gets scanned.
                        writeFrameManager
                            .writeFrame(dir, gifUri, frameNum, format)
                            .also { filename ->
                                savedFileList?.add(File(destination, filename).path)
                            }
                    } catch (e: IOException) {
                        // A failed frame does not stop the loop; it is only counted for the result
                        // message.
                        errorCount++
                    }
                    // With 4 frames, the progress values are 0.25, 0.5, 0.75 and 1.0.
                    onProgress?.invoke((index + 1).toFloat() / frameNumbers.size)
                }
            } finally {
                // Because this runs in finally, files written before an unexpected exception ends
                // the loop are still scanned. The MIME type is taken from the compress format.
                savedFileList?.let {
                    writeFrameManager.formatName(format).also { scanSavedFiles(it, savedFileList.toTypedArray()) }
                }
            }
            // The destination label is the external storage path plus a trailing slash when that
            // storage is available. Otherwise it is g() of dir, or "/" when g() returns null.
            return buildResultMessage(
                errorCount,
                if (StorageHelper.isExternalStorageAvailable()) {
                    "${StorageHelper.getExternalStoragePath()}/"
                } else {
                    dir.g() ?: "/"
                }
            )
        }
    }

    /**
     * Writes all frames through one CompressionWriter; localFile, when given, is the single path
     * scanned afterwards.
     */
    private class CompressedFileWriter(
        private val context: Context,
        private val compressionFile: a_2,
        gifUri: Uri,
        frameNumbers: IntArray,
        format: Bitmap.CompressFormat,
        private val localFile: File?,
    ) : FrameWriteTask(context, gifUri, frameNumbers, format) {

        override suspend fun write(onProgress: ((Float) -> Unit)?): String {
            // If the writer cannot be created, nothing is written and a failure message is
            // returned instead of an exception.
            val writer = try {
                CompressionWriter(context, compressionFile)
            } catch (e: IOException) {
                return context.getString(R.string.msg_could_not_create_file)
            }
            var errorCount = 0
            try {
                // use closes the writer even when a frame or finish throws. The block's value, the
                // result of finish, is used as the MIME type for the scan.
                writer.use { writer ->
                    frameNumbers.forEachIndexed { index, frameNumber ->
                        try {
                            writer.write(gifUri, frameNumber, format)
                        } catch (e: IOException) {
                            // A failed frame is counted and the remaining frames are still
                            // written.
                            errorCount++
                        }
                        onProgress?.invoke((index + 1).toFloat() / frameNumbers.size)
                    }
                    // finish runs after every frame. An IOException here or from close is caught
                    // below, and the could-not-create message replaces the result, ignoring
                    // errorCount.
                    writer.finish()
                }.also { mimeType ->
                    localFile?.let { scanSavedFiles(mimeType, arrayOf(it.path)) }
                }
            } catch (e: IOException) {
                return context.getString(R.string.msg_could_not_create_file)
            }
            // When external storage is available, its path is joined with g() of compressionFile;
            // otherwise g() is used alone.
            val name = if (StorageHelper.isExternalStorageAvailable()) {
                "${StorageHelper.getExternalStoragePath()}/${compressionFile.g()}"
            } else {
                compressionFile.g()
            }
            return buildResultMessage(errorCount, name)
        }
    }

    /**
     * Extends AndroidViewModel so it can read the failure string from the application without
     * holding the activity.
     */
    class WriterViewModel(application: Application) : AndroidViewModel(application) {
        private val _state: MutableLiveData<WriteState> =
            MutableLiveData<WriteState>(WriteState.IdleState)
        val state: LiveData<WriteState>
            get() = _state

        /**
         * The dialog title type is chosen by the task's class. The job runs in viewModelScope, so
         * it survives activity recreation and ends only when the view model is cleared.
         */
        fun writeAsync(writer: FrameWriteTask) {
            val writeType = if (writer is CompressedFileWriter) WriteType.Compression else WriteType.Image
            viewModelScope.launch {
                // The progress callback runs on the IO dispatcher, so progress updates use
                // postValue rather than a direct set.
                _state.postValue(
                    WriteState.ProgressState(writeType = writeType, progress = 0f)
                )
                // runCatching turns any exception from write into the generic failure message
                // instead of letting it escape the coroutine.
                runCatching {
                    withContext(Dispatchers.IO) {
                        writer.write { value ->
                            _state.postValue(
                                WriteState.ProgressState(writeType, progress = value)
                            )
                        }
                    }
                }.onSuccess { value ->
                    _state.value = WriteState.MessageState(value)
                }.onFailure {
                    _state.value = WriteState.MessageState(
                        getApplication<Application>().getString(R.string.msg_failed_to_save_file)
                    )
                }
            }
        }

        enum class WriteType {
            Image, Compression
        }

        sealed class WriteState {
            object IdleState : WriteState()
            class ProgressState(val writeType: WriteType, val progress: Float) : WriteState()
            /**
             * consumed is mutable so the activity can mark the message as shown. An observer
             * attached after recreation receives the same instance and skips it.
             */
            class MessageState(val message: String, var consumed: Boolean = false) : WriteState()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observing with the activity as owner delivers updates only while it is started, and
        // redelivers the current value after recreation.
        viewModel.state.observe(this) { value ->
            when (value) {
                is WriterViewModel.WriteState.ProgressState -> {
                    // A dialog is created only when none is showing, such as on the first progress
                    // update or after a rotation; later updates only move its progress.
                    if (!isDialogShowing()) {
                        showDialog(
                            when (value.writeType) {
                                WriterViewModel.WriteType.Image -> R.string.saving_image
                                WriterViewModel.WriteType.Compression -> R.string.compressing_image
                            }
                        )
                    }
                    progressDialog?.setProgress(value.progress)
                }

                is WriterViewModel.WriteState.MessageState -> {
                    // The dialog is dismissed even for an already consumed message, so a recreated
                    // activity does not keep a stale dialog.
                    dismissDialog()
                    if (value.consumed.not()) {
                        showResultMessage(value.message, true)
                        value.consumed = true
                    }
                }

                is WriterViewModel.WriteState.IdleState -> {
                    dismissDialog()
                }
            }
        }
    }

    override fun onDestroy() {
        // The dialog is closed before the activity goes away so its window does not outlive its
        // owner. The view model state is kept and reaches the next instance.
        dismissDialog()
        super.onDestroy()
    }

    override fun isWriting(): Boolean {
        // This is true only while the latest state is a ProgressState, and false once a message or
        // the idle state is set.
        return viewModel.state.value is WriterViewModel.WriteState.ProgressState
    }

    override fun startFrameWrite(
        outputDir: a_2?,
        gifUri: Uri?,
        frameNumbers: IntArray?,
        format: Bitmap.CompressFormat?,
        destination: File?,
    ) {
        // A missing dir, uri or format skips the write without any message.
        val dir = outputDir ?: return
        val uri = gifUri ?: return
        val fmt = format ?: return
        // A null frame list becomes empty. The task still runs, posts no progress updates, and
        // reports 0 saved.
        val frames = frameNumbers ?: intArrayOf()
        viewModel.writeAsync(
            FrameFileWriter(
                context = applicationContext,
                dir = dir,
                gifUri = uri,
                frameNumbers = frames,
                format = fmt,
                destination = destination,
            )
        )
    }

    override fun startCompressedWrite(
        outputDir: a_2?,
        gifUri: Uri?,
        frameNumbers: IntArray?,
        format: Bitmap.CompressFormat?,
        destination: File?,
    ) {
        val dir = outputDir ?: return
        val uri = gifUri ?: return
        val fmt = format ?: return
        val frames = frameNumbers ?: intArrayOf()
        // Here outputDir is the compression target and destination is the single path to scan.
        viewModel.writeAsync(
            CompressedFileWriter(
                context = applicationContext,
                compressionFile = dir,
                gifUri = uri,
                frameNumbers = frames,
                format = fmt,
                localFile = destination,
            )
        )
    }

    private fun isDialogShowing(): Boolean = progressDialog?.isShowing == true

    private fun dismissDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun showDialog(@StringRes messageRes: Int) {
        // A second call while a dialog is open keeps the existing dialog and its message.
        if (isDialogShowing()) return

        progressDialog = ProgressDialog(this).also {
            it.setMessage(getString(messageRes))
            // This sets the activity as the dialog's owner activity.
            it.setOwnerActivity(this)
            it.show()
        }
    }
}

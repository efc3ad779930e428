/*
 * Shared helpers for the app: one process-wide OtrObservableData instance, debug logging under the
 * tag "otr", file operations that getFile resolves inside the app's private files directory, and
 * alerts posted to the main looper.
 */
package com.briravik.otr_kotlin

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File

@JvmField val otrObservableData = OtrObservableData()

fun getOtrObservableData(): OtrObservableData = otrObservableData

fun log(message: String) {
	Log.d("otr", message)
}

/** The time in seconds. */
fun now(): Long = System.currentTimeMillis() / 1000

/** A file of the app's private files. */
fun getFile(context: Context, filename: String): File = File(context.filesDir, filename)

fun fileExists(context: Context, filename: String): Boolean = getFile(context, filename).exists()

fun getFileSize(context: Context, filename: String): Int = getFile(context, filename).length().toInt()

fun saveFile(context: Context, filename: String, data: ByteArray) {
	getFile(context, filename).writeBytes(data)
}

fun removeFile(context: Context, filename: String) {
	getFile(context, filename).delete()
}

/** An alert, shown on the main thread. */
fun showDialog(context: Context, titleId: Int, message: String) {
	// Posting lets callers on any thread, such as a download thread, request a dialog, because the
	// dialog is built and shown only on the main thread.
	Handler(Looper.getMainLooper()).post {
		AlertDialog.Builder(context).setTitle(titleId).setMessage(message).setPositiveButton("OK", null).show()
	}
}

/*
 * Decodes a base64 payload and saves it as a file under Downloads/LeControl, then reports the
 * result with a toast posted to the UI thread. On Android 10 and later the file is created as a
 * pending MediaStore entry, written, and then published by clearing the pending flag. On older
 * versions it is written straight into the public Downloads directory. Any Exception from decoding
 * or writing ends in the failure toast, including the ones thrown here on purpose. Decoding and
 * writing run on the thread that calls invoke.
 */
package com.welvatec.lematrix

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import java.io.File

internal class MainActivitySaveBase64ToDownloads(
    private val base64: String,
    private val safeName: String,
    private val mime: String,
    private val activity: MainActivity
) : () -> Unit {

        override fun invoke() {
            try {
                // Malformed input makes decode throw IllegalArgumentException, which the catch
                // below turns into the failure toast.
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                // Android 10 and later write through MediaStore; older versions write the public
                // Downloads folder directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val cv = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, safeName)
                        // A blank mime type falls back to the generic binary type, so the entry
                        // always gets a type.
                        put(MediaStore.Downloads.MIME_TYPE, mime.ifBlank { "application/octet-stream" })
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/LeControl")
                        // IS_PENDING keeps the entry hidden from other apps until the bytes are
                        // written; it is reset to 0 afterwards.
                        put(MediaStore.Downloads.IS_PENDING, 1)
                    }
                    // insert signals failure by returning null rather than throwing, so the elvis
                    // turns that into an exception for the catch.
                    val uri = activity.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                        ?: throw IllegalStateException("MediaStore insert failed")
                    // use closes the stream even if write throws. A null stream from the resolver
                    // also leads to the failure path.
                    activity.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                        ?: throw IllegalStateException("openOutputStream failed")
                    // cv is emptied first so the update changes only IS_PENDING.
                    cv.clear(); cv.put(MediaStore.Downloads.IS_PENDING, 0)
                    activity.contentResolver.update(uri, cv, null, null)
                } else {
                    val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LeControl")
                    if (!dir.exists()) dir.mkdirs()
                    // outputStream opens the file truncating, so an existing file with the same
                    // name is overwritten.
                    File(dir, safeName).outputStream().use { it.write(bytes) }
                }
                activity.runOnUiThread {
                    // The path in the message is built from safeName and is the same on both
                    // branches, not read back from MediaStore.
                    Toast.makeText(activity, activity.getString(R.string.download_saved, "Downloads/LeControl/$safeName"), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    // The failure toast names the file but not the cause, and the exception itself
                    // is not kept.
                    Toast.makeText(activity, activity.getString(R.string.download_failed, safeName), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

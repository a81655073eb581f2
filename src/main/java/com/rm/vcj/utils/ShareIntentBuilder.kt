/*
 * Builds an ACTION_SEND intent from Base64 text and opens the system chooser. PDF content is
 * decoded, written to a file under the app's external files directory and shared through a
 * FileProvider URI with read permission granted. Any other type is decoded as UTF-16LE text and
 * sent inline with the title as subject.
 */
package com.rm.vcj.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64

import androidx.core.content.FileProvider

import java.io.File
import java.nio.charset.StandardCharsets

class ShareIntentBuilder(val context: Context) {

    companion object {
        const val TXT = "text/plain"
        const val PDF = "application/pdf"
    }

    fun share(text: String, contentType: String = TXT, title: String? = null) {

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            this.type = contentType
        }
        if (contentType == PDF) {
            // Accepts a data URL such as "data:application/pdf;base64,XXXX" or bare Base64;
            // splitting with limit 2 and taking the last part yields the payload in both cases.
            val textBase64 = text.split("base64,", limit = 2).last()
            val data = Base64.decode(textBase64, Base64.DEFAULT)
            val uri = saveToFile(data, "${title ?: "share"}.pdf")
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            // setData alone would clear the PDF type set above
            shareIntent.setDataAndType(uri, contentType)
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            val data = Base64.decode(text, Base64.DEFAULT)
            // The decoded bytes are read as UTF-16LE, so the sender must encode its text that way.
            val str = String(data, StandardCharsets.UTF_16LE)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title ?: "")
            shareIntent.putExtra(Intent.EXTRA_TEXT, str)
        }
        title?.let {
            shareIntent.putExtra(Intent.EXTRA_TITLE, title)
        }

        // With a null title, the chooser shows its default heading.
        context.startActivity(Intent.createChooser(shareIntent, title))
    }

    fun saveToFile(text: ByteArray, fileName: String): Uri {
        // Files go into an "ext" folder that the FileProvider paths must cover, or getUriForFile
        // throws; a file with the same name is overwritten.
        val directory = File(context.getExternalFilesDir(null), "ext")
        if (!directory.exists()) {
            directory.mkdirs()
        }
        val file = File(directory, fileName)
        file.outputStream().use {
            it.write(text)
        }
        // The authority is built from the variant name, so GO gives
        // "com.vex.vexcode.blocks.go.provider", which must match the manifest's provider.
        return FileProvider.getUriForFile(context, "com.vex.vexcode.blocks.${AppVariant.name.lowercase()}.provider", file)
    }

    fun saveToFile(text: String, fileName: String): Uri {
        // Encodes as UTF-8, the default charset for Kotlin's toByteArray.
        val data = text.toByteArray()
        return saveToFile(data, fileName)
    }
}

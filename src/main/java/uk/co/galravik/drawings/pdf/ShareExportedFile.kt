package uk.co.galravik.drawings.pdf

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Offers an exported file to other apps through the app's FileProvider and the system chooser.
 */
internal fun shareExportedFile(context: Context, file: File, mimeType: String, drawingName: String) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, drawingName)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The caller's context need not be an activity, hence NEW_TASK.
    context.startActivity(Intent.createChooser(send, "Share $drawingName").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

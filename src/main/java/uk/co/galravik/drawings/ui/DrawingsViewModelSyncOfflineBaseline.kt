package uk.co.galravik.drawings.ui

import uk.co.galravik.drawings.model.DrawingRecord

/**
 * After offline edits to a drawing are synced, re-reads update metadata and refreshes that
 * drawing's notification baseline.
 */
internal suspend fun DrawingsViewModel.updateBaselineAfterSyncOfflineEdits(userId: Int, drawing: DrawingRecord) {
    // Exceptions are caught and dropped, so this step does not throw to the caller.
    runCatching {
        val updates = apiClient.checkDrawingUpdates(userId)
        if (updates.isSuccess) {
            val metas = updates.getOrThrow()
            notificationManager.updateBaselineForDrawing(
                apiClient.baseUrl,
                userId,
                drawing.id,
                metas,
            )
        }
    }
}

/*
 * Pulls the user's server data into view-model state, falling back to drawings stored on the phone
 * when the request fails. On success it marks the connection up, replaces the user, projects and
 * team users, merges server drawings with local ones, refreshes the drawing being edited and seeds
 * the notification baseline. The silent flag only suppresses the loading indicator and banner
 * messages, and state updates happen either way.
 */
package uk.co.galravik.drawings.ui

import uk.co.galravik.drawings.model.StorageSyncState
import uk.co.galravik.drawings.model.User

internal suspend fun DrawingsViewModel.refreshFromServer(silent: Boolean, user: User) {
    if (!silent) {
        isLoading = true
        loadingMessage = "Syncing drawings from server..."
    }
    val res = apiClient.fetchServerData(user.id)
    if (!silent) {
        isLoading = false
    }

    res.onSuccess { payload ->
        isConnectedToServer = true
        payload.user?.let { currentUser = it }
        // An empty list keeps the previous projects and cache rather than clearing them.
        if (payload.projects.isNotEmpty()) {
            projects = payload.projects
            localStore.saveCachedProjects(payload.projects)
        }
        if (payload.users.isNotEmpty()) {
            teamUsers = payload.users
            localStore.saveCachedUsers(payload.users)
        }
        drawings = localStore.mergeServerAndLocalDrawings(payload.drawings)

        // Refresh the active editing drawing from the server copy unless it has offline modifications
        val currentEditing = activeEditingDrawing
        if (currentEditing != null && currentEditing.id > 0) {
            val fresh = drawings.find { it.id == currentEditing.id }
            if (fresh != null && fresh.syncState != StorageSyncState.MODIFIED_OFFLINE) {
                activeEditingDrawing = fresh
            }
        }

        // Seed notification baseline if empty
        runCatching {
            val updates = apiClient.checkDrawingUpdates(user.id)
            if (updates.isSuccess) {
                val metas = updates.getOrThrow()
                notificationManager.seedBaselineIfEmpty(apiClient.baseUrl, user.id, metas)
            }
        }

        if (!silent) {
            statusBannerMessage = "Synced ${payload.drawings.size} server blueprints"
        }
    }.onFailure { err ->
        isConnectedToServer = false
        drawings = localStore.getLocalDrawings()
        if (!silent) {
            statusBannerMessage = "Offline mode: showing blueprints saved on phone (${err.message})"
        }
    }
}

/*
 * Holds the Compose-observable state for a blueprint drawings app and coordinates a local store, a
 * server API client, a PDF helper and a notification manager behind it. The init block fills the
 * lists from the local cache and restores a cached user, with a silent refresh for that user. It
 * then starts one polling loop that checks for app updates and for server drawing changes. Saving
 * and syncing annotations first writes locally, then fetches the server's annotations, three-way
 * merges them with the local pages against the drawing's stored server baseline, pushes the merged
 * JSON and makes it the new baseline. Drawing records are updated in the local store and then in
 * the `drawings` list, matched by positive server id or by local id.
 */
package uk.co.galravik.drawings.ui

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import uk.co.galravik.drawings.data.BlueprintAlertItem
import uk.co.galravik.drawings.data.BlueprintNotificationManager
import uk.co.galravik.drawings.data.LocalBlueprintStore
import uk.co.galravik.drawings.data.GalraVikApiClient
import uk.co.galravik.drawings.model.AnnotationsEnvelope
import uk.co.galravik.drawings.model.DrawingRecord
import uk.co.galravik.drawings.model.PageAnnotations
import uk.co.galravik.drawings.model.Project
import uk.co.galravik.drawings.model.StorageSyncState
import uk.co.galravik.drawings.model.User
import uk.co.galravik.drawings.pdf.BlueprintPdfEngine

/**
 * Setters marked private or internal can only change through the methods below. selectedProjectId,
 * activeFilterTab, searchQuery and statusBannerMessage have public setters, so screens write those
 * directly.
 */
class DrawingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The four helpers are built once per view model from the application context and exposed as
     * public vals, so screens can reach them directly as well as through these methods.
     */
    val apiClient = GalraVikApiClient(application)
    val localStore = LocalBlueprintStore(application)
    val pdfEngine = BlueprintPdfEngine(application)
    val notificationManager = BlueprintNotificationManager(application)

    /**
     * recentAlerts is reloaded from the notification manager whenever the watcher finds new
     * alerts. unreadAlertsCount only grows, by the number of new alerts per poll, and returns to
     * zero through markAlertsRead or clearAlertHistory.
     */
    var recentAlerts by mutableStateOf<List<BlueprintAlertItem>>(emptyList())
        private set
    var unreadAlertsCount by mutableStateOf(0)
        private set

    // Core Authentication & Server States
    var currentUser by mutableStateOf<User?>(null)
        internal set
    /**
     * Becomes true after a restored cached user, a successful login or offline mode, and false
     * only on logout. It says nothing about connectivity, which isConnectedToServer tracks
     * separately.
     */
    var isAuthenticatedOrOfflineReady by mutableStateOf(false)
        private set
    var isConnectedToServer by mutableStateOf(false)
        internal set

    // Lists of data
    var projects by mutableStateOf<List<Project>>(emptyList())
        internal set
    var teamUsers by mutableStateOf<List<User>>(emptyList())
        internal set
    var drawings by mutableStateOf<List<DrawingRecord>>(emptyList())
        internal set

    // Navigation & Sort/Filter Control states
    var selectedProjectId by mutableStateOf<Int?>(null)
    /**
     * No method in this class changes these three; they carry the screen's project selection,
     * filter tab and search text.
     */
    var activeFilterTab by mutableStateOf(0)
    var searchQuery by mutableStateOf("")
    /**
     * Loaded from the local store in init and written only through updateShowOriginalBlueprints,
     * which keeps the state and the stored preference in step.
     */
    var showOriginalBlueprints by mutableStateOf(true)
        private set

    // Drawing currently open in the editor
    var activeEditingDrawing by mutableStateOf<DrawingRecord?>(null)
        internal set

    // Global Loading/Feedback states
    var isLoading by mutableStateOf(false)
        internal set
    /**
     * Not reset when isLoading goes false; each operation writes its own message when it starts or
     * moves to a new step.
     */
    var loadingMessage by mutableStateOf("Loading...")
        internal set
    /**
     * A single slot: each new message overwrites the previous one, and only dismissBanner clears
     * it.
     */
    var statusBannerMessage by mutableStateOf<String?>(null)

    // In-app auto-update state
    val installedVersionName: String = try {
        application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: "1.0.0"
    } catch (_: Exception) { "1.0.0" }
    /**
     * Version and URL are set together when the server reports a newer version and cleared
     * together when it does not. dismissUpdateBanner clears only the version, so the URL remains
     * and a later download names its file "latest".
     */
    var availableUpdateVersion by mutableStateOf<String?>(null)
        private set
    var availableUpdateApkUrl by mutableStateOf<String?>(null)
        private set
    /**
     * isDownloadingUpdate blocks a second download while one runs; updateDownloadProgress is reset
     * to 0 at each start and then takes whatever the download callback reports.
     */
    var isDownloadingUpdate by mutableStateOf(false)
        private set
    var updateDownloadProgress by mutableStateOf(0)
        private set

    /**
     * Called from init and on every sixth watcher tick. Only onSuccess is handled, so a failed
     * version check leaves the current update state as it was.
     */
    fun checkForAppUpdate() {
        viewModelScope.launch {
            val result = apiClient.checkAppVersion()
            result.onSuccess { info ->
                if (isSemanticVersionNewer(info.versionName, installedVersionName)) {
                    availableUpdateVersion = info.versionName
                    availableUpdateApkUrl = info.apkUrl

                    // Notify once per newly available version
                    notificationManager.notifyAppUpdateAvailableOnce(info.versionName)
                } else {
                    availableUpdateVersion = null
                    availableUpdateApkUrl = null
                }
            }
        }
    }

    /**
     * Compares dotted numeric parts from left to right and decides at the first difference.
     * Example: "v1.10" against "1.9.3" gives [1,10] and [1,9,3]; index 1 has 10 > 9, so true.
     * Non-numeric parts count as 0, so "1.2-beta" becomes [1,0], and missing trailing parts count
     * as 0, so "1.2" equals "1.2.0".
     */
    private fun isSemanticVersionNewer(remote: String, local: String): Boolean {
        // removePrefix strips only a lowercase "v"; "V1.2" turns its first part into 0.
        val rParts = remote.trim().removePrefix("v").split(".").map { it.toIntOrNull() ?: 0 }
        val lParts = local.trim().removePrefix("v").split(".").map { it.toIntOrNull() ?: 0 }
        val maxLen = maxOf(rParts.size, lParts.size)
        for (i in 0 until maxLen) {
            val rv = rParts.getOrElse(i) { 0 }
            val lv = lParts.getOrElse(i) { 0 }
            if (rv > lv) return true
            if (rv < lv) return false
        }
        // Every part equal means the same version, so no banner is raised.
        return false
    }

    /**
     * Hides the banner by clearing only the version; the next check that finds a newer version
     * sets it again.
     */
    fun dismissUpdateBanner() {
        availableUpdateVersion = null
    }

    /**
     * Needs a URL from an earlier successful update check. If the app may not install packages, it
     * opens the settings page and returns, and the user must tap again. Otherwise it downloads
     * into the cache, compares the APK's signing certificates with the installed app off the main
     * thread, and hands the file to the package installer through FileProvider.
     */
    fun downloadAndInstallUpdate() {
        val apkUrl = availableUpdateApkUrl ?: return
        // The "latest" fallback only applies when the banner was dismissed but the URL kept; it
        // only affects the cache file name.
        val ver = availableUpdateVersion ?: "latest"
        // Checked before any state changes, so a second tap during a download does nothing.
        if (isDownloadingUpdate) return

        val app = getApplication<Application>()
        // Without permission to install from this app, the download does not start; the banner
        // asks the user to allow it, and the per-app unknown-sources settings screen is opened.
        if (!app.packageManager.canRequestPackageInstalls()) {
            statusBannerMessage = "Please enable 'Allow from this source' and tap Update Now again."
            try {
                val settingsIntent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${app.packageName}")
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                app.startActivity(settingsIntent)
            } catch (_: Throwable) {}
            return
        }

        viewModelScope.launch {
            isDownloadingUpdate = true
            updateDownloadProgress = 0
            // The version is part of the file name: ver "2.3.0" gives a file ending in
            // "-v2.3.0.apk" in the cache's updates folder.
            val destFile = File(app.cacheDir, "updates/GalraVikDrawings-v${ver}.apk")

            // The callback writes Compose state directly, so the progress bar follows the
            // download.
            val result = apiClient.downloadApkUpdate(apkUrl, destFile) { pct ->
                updateDownloadProgress = pct
            }

            // Cleared before the result is inspected, so the Update button comes back on both
            // success and failure.
            isDownloadingUpdate = false

            result.onSuccess { file ->
                val matchesInstalledApp = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    isSignedLikeInstalledApp(app, file)
                }
                // A package that fails the signature check is deleted and never offered to the
                // installer.
                if (!matchesInstalledApp) {
                    try { file.delete() } catch (_: Throwable) {}
                    statusBannerMessage = "Update download failed: the downloaded package does not match this app's signature."
                    return@onSuccess
                }
                try {
                    // getUriForFile throws when no provider with this authority is configured;
                    // that exception falls into the browser fallback below.
                    val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
                    val installIntent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // The read grant lets the installer open the content URI, and NEW_TASK is
                        // required because the activity is started from the application context.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    app.startActivity(installIntent)
                } catch (e: Exception) {
                    // If the installer cannot be launched, the original APK URL is handed to any
                    // app that can view it, and errors from that are ignored too.
                    try {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        app.startActivity(browserIntent)
                    } catch (_: Throwable) {}
                }
            }
            result.onFailure { err ->
                statusBannerMessage = "Update download failed: ${err.message}"
            }
        }
    }

    /**
     * From API 28 it uses SigningInfo: for multi-signer APKs the archive's content signers,
     * otherwise its full certificate history, must contain every current signer of the installed
     * app. Below 28 the legacy signature sets must be equal. Both paths also require the archive's
     * package name to match and a non-empty installed set. Any null along the way, or any
     * exception, returns false.
     */
    private fun isSignedLikeInstalledApp(app: Application, apk: File): Boolean {
        val pm = app.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                val installed = pm.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val archiveInfo = archive.signingInfo ?: return false
                // Example: the app installed with key A, and an update signed with rotated key B
                // whose history is [A, B]; the archive set {A, B} contains {A}, so the update
                // passes.
                val archiveSigners = (if (archiveInfo.hasMultipleSigners()) {
                    archiveInfo.apkContentsSigners
                } else {
                    archiveInfo.signingCertificateHistory
                })?.toSet() ?: return false
                val installedSigners = installed.signingInfo?.apkContentsSigners?.toSet() ?: return false
                // The package name check stops an APK for a different app signed with the same key
                // from passing.
                archive.packageName == app.packageName && installedSigners.isNotEmpty() &&
                        archiveSigners.containsAll(installedSigners)
            } else {
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: return false
                @Suppress("DEPRECATION")
                val installed = pm.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val archiveSigners = archive.signatures?.toSet() ?: return false
                @Suppress("DEPRECATION")
                val installedSigners = installed.signatures?.toSet() ?: return false
                // The legacy path needs exact set equality; a rotated key fails here.
                archive.packageName == app.packageName && installedSigners.isNotEmpty() &&
                        archiveSigners == installedSigners
            }
        } catch (_: Exception) {
            // Any exception is treated as a mismatch, so the caller deletes the file.
            false
        }
    }

    // Live server watcher: polls for drawing-level changes every ~10 seconds
    private fun startLiveProjectPushWatcher() {
        // The loop lives as long as viewModelScope; when the view model is cleared, delay throws
        // cancellation and isActive turns false. It waits before its first check, so the first
        // poll comes ten seconds after construction.
        viewModelScope.launch {
            var tick = 0
            while (isActive) {
                delay(10_000L) // Check every 10 seconds

                // tick starts at 1, so update checks run at ticks 6, 12, 18 and so on.
                tick++
                // Check for app updates every 6th tick (about once a minute)
                if (tick % 6 == 0) {
                    // checkForAppUpdate launches its own coroutine, so the loop does not wait for
                    // the version request.
                    checkForAppUpdate()
                }

                val user = currentUser
                // Only server accounts with a positive id are polled; signed-out and offline users
                // (id -1) skip this, while update checks still run.
                if (user?.id != null && user.id > 0) {
                    val result = apiClient.checkDrawingUpdates(user.id)
                    // Only success touches isConnectedToServer; a failed poll leaves it as it was.
                    result.onSuccess { poll ->
                        isConnectedToServer = true
                        val baseUrl = apiClient.baseUrl
                        // Turn server drawing metadata into new team alerts
                        val newAlerts = notificationManager.processServerDrawingMeta(
                            baseUrl, user.id, poll
                        )

                        if (newAlerts.isNotEmpty()) {
                            unreadAlertsCount += newAlerts.size
                            recentAlerts = notificationManager.getRecentAlerts()

                            // Show the newest alert in the banner
                            val latest = newAlerts.first()
                            statusBannerMessage = if (latest.isNewUpload) {
                                "🔔 ${latest.editorName} uploaded \"${latest.drawingName}\" (${latest.projectName})"
                            } else {
                                "🔔 ${latest.editorName} updated \"${latest.drawingName}\" (${latest.projectName})"
                            }
                            // The silent refresh only runs when new alerts arrived, so quiet polls
                            // make no further requests.
                            refreshFromServer(silent = true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the counter is reset; the alert list stays.
     */
    fun markAlertsRead() {
        unreadAlertsCount = 0
    }

    /**
     * Clears the stored history, the in-memory list and the counter together.
     */
    fun clearAlertHistory() {
        notificationManager.clearRecentAlerts()
        recentAlerts = emptyList()
        unreadAlertsCount = 0
    }

    /**
     * Sends a test push notification for a sample drawing on this device.
     */
    fun sendTestPushNotification() {
        // Pick a realistic example from current data if possible, otherwise a sensible default
        val sampleDwg = drawings.firstOrNull { !it.isReadOnlyOriginal } ?: drawings.firstOrNull()
        // Prefers a drawing not marked as a read-only original. Its project name comes from that
        // drawing, then the first project, then a fixed default; with no drawings at all, id 1 and
        // a default name are used.
        val projName = sampleDwg?.projectName ?: projects.firstOrNull()?.name ?: "Main Site"
        val dwgId = sampleDwg?.id ?: 1
        val dwgName = sampleDwg?.name ?: "Ground Floor Blueprint (Team Version)"

        notificationManager.sendTestNotification(projName, dwgId, dwgName)
        statusBannerMessage = "Sent test push notification for \"$dwgName\"!"
    }

    /**
     * Opens the drawing a tapped notification refers to, syncing drawings
     * from the server first when signed in.
     */
    fun openDrawingByIdFromNotification(drawingId: Int) {
        // Phone-only records carry non-positive ids, and the lookup below is by id, so such ids
        // are ignored.
        if (drawingId <= 0) return
        viewModelScope.launch {
            val user = currentUser
            // For a server user the full server data is fetched first, so the record found below
            // has the version that caused the notification. A failed fetch is ignored and the
            // cached list is searched.
            if (user != null && user.id > 0) {
                isLoading = true
                loadingMessage = "Syncing updated blueprint from server..."
                val result = apiClient.fetchServerData(user.id)
                result.onSuccess { payload ->
                    isConnectedToServer = true
                    drawings = localStore.mergeServerAndLocalDrawings(payload.drawings)
                }
                isLoading = false
            }
            // If no record has that id, nothing opens; openDrawingInEditor may still download the
            // file first.
            val drawing = drawings.find { it.id == drawingId }
            drawing?.let { openDrawingInEditor(it) }
        }
    }

    fun dismissBanner() {
        statusBannerMessage = null
    }

    // --- SETTINGS & PREFERENCES ---
    fun updateShowOriginalBlueprints(show: Boolean) {
        // The state changes first for the UI, then the value is written to the store for the next
        // launch.
        showOriginalBlueprints = show
        localStore.setShowOriginalBlueprints(show)
    }

    /**
     * Runs after every property initialiser above, since all of them are declared earlier. The
     * refresh and the watcher depend on this, because they read currentUser, drawings and
     * apiClient.
     */
    init {
        // 1. Initialize from the local cache
        projects = localStore.getCachedProjects()
        teamUsers = localStore.getCachedUsers()
        drawings = localStore.getLocalDrawings()
        showOriginalBlueprints = localStore.getShowOriginalBlueprints()
        recentAlerts = notificationManager.getRecentAlerts()

        // 2. Restore the cached signed-in user
        val cachedUser = apiClient.getCachedUser()
        if (cachedUser != null) {
            currentUser = cachedUser
            isAuthenticatedOrOfflineReady = true
            // isConnectedToServer stays false until a server call succeeds. A cached user with a
            // non-positive id only reloads local drawings.
            refreshFromServer(silent = true)
        }

        // 3. Check for in-app app updates on launch (silent)
        checkForAppUpdate()

        // 4. Live server project push watcher (team update banner)
        startLiveProjectPushWatcher()
    }

    /**
     * Tries to connect to a self-hosted or cloud server
     */
    fun loginToServer(serverUrl: String, email: String, password: String, savePassword: Boolean = true) {
        // baseUrl and rememberCredentials are set on the shared client before login, so the
        // request and all later calls go to the new server; both stay changed even if login fails.
        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Connecting to $serverUrl..."
            apiClient.baseUrl = serverUrl
            apiClient.rememberCredentials = savePassword

            val result = apiClient.login(email, password)
            // Loading is switched off before the result is handled.
            isLoading = false
            result.onSuccess { user ->
                if (savePassword) {
                    apiClient.saveAccountCredentials(serverUrl, email, password, user.name)
                } else {
                    apiClient.removeSavedAccount(email)
                }
                currentUser = user
                isConnectedToServer = true
                isAuthenticatedOrOfflineReady = true
                statusBannerMessage = "Connected as ${user.name} (${user.role.uppercase()})"
                // A visible, non-silent refresh follows a successful login.
                refreshFromServer()
            }
            result.onFailure { err ->
                statusBannerMessage = "Login failed: ${err.message}"
            }
        }
    }

    /**
     * Phone-only offline mode entry flow
     */
    fun enterOfflinePhoneMode() {
        // An existing user is kept, so a signed-in user's server calls still run. Otherwise the
        // user with id -1 is created, and every check below that requires id > 0 skips the server
        // for it.
        if (currentUser == null) {
            currentUser = User(
                id = -1,
                name = "Offline User",
                role = "pm"
            )
        }
        isConnectedToServer = false
        isAuthenticatedOrOfflineReady = true
        drawings = localStore.getLocalDrawings()
        if (projects.isEmpty()) {
            // The placeholder project with id 1 is added only when no projects are cached.
            projects = listOf(Project(1, "Local Phone Blueprints"))
        }
    }

    fun logout() {
        // Clearing the remember token and cached user stops the next launch's init from restoring
        // the session. Lists, drawings and saved account credentials are left as they are.
        apiClient.saveRememberToken(null)
        apiClient.saveCachedUser(null)
        currentUser = null
        isConnectedToServer = false
        isAuthenticatedOrOfflineReady = false
    }

    /**
     * Refreshes team users, projects and drawings from the team server
     */
    fun refreshFromServer(silent: Boolean = false) {
        // No user means nothing happens. A non-positive id reloads drawings from the local store
        // only. Otherwise the network refresh runs in viewModelScope with the captured user.
        val user = currentUser ?: return
        if (user.id <= 0) {
            drawings = localStore.getLocalDrawings()
            return
        }

        viewModelScope.launch {
            refreshFromServer(silent, user)
        }
    }

    /**
     * Downloads blueprint drawing to the local phone sandbox
     */
    fun downloadBlueprintToPhone(drawing: DrawingRecord, openAfterDownload: Boolean = false) {
        // On success the downloaded record replaces its list entry by id or local id. With
        // openAfterDownload it also becomes the editor's drawing, which is how openDrawingInEditor
        // finishes for drawings without a file.
        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Saving \"${drawing.name}\" to phone..."

            val result = localStore.downloadDrawingToPhone(apiClient, drawing)
            isLoading = false

            result.onSuccess { downloaded ->
                replaceDrawingInState(downloaded)
                statusBannerMessage = "Saved \"${downloaded.name}\" on phone for offline use"
                if (openAfterDownload) {
                    activeEditingDrawing = downloaded
                }
            }
            result.onFailure { err ->
                statusBannerMessage = "Download failed: ${err.message}"
            }
        }
    }

    /**
     * Opens a drawing in the editor, downloading it to the phone first when no local copy exists
     */
    fun openDrawingInEditor(drawing: DrawingRecord) {
        // A recorded path whose file has been deleted counts as missing, so the drawing is
        // downloaded again rather than opened on a missing file.
        val localFile = drawing.localFilePath?.let { File(it) }
        if (localFile != null && localFile.exists()) {
            activeEditingDrawing = drawing
        } else {
            downloadBlueprintToPhone(drawing, openAfterDownload = true)
        }
    }

    fun closeDrawingEditor() {
        activeEditingDrawing = null
    }

    fun removeLocalPhoneCopy(drawing: DrawingRecord) {
        // A non-positive id means the record existed only on the phone, so it is dropped from the
        // list by localId. A server drawing stays listed with whatever record the store returns.
        val updated = localStore.removeLocalCopy(drawing)
        if (updated.id <= 0) {
            drawings = drawings.filterNot { it.localId == drawing.localId }
        } else {
            replaceDrawingInState(updated)
        }
        statusBannerMessage = "Removed local phone copy of \"${drawing.name}\""
    }

    /**
     * Import single PDF OR Combine Photos into a single multi-page PDF
     */
    fun importBlueprintsFromPhone(
        uris: List<Uri>,
        customName: String,
        targetProjectId: Int,
        uploadToServerToo: Boolean
    ) {
        // An empty selection is a no-op, so isLoading never turns on.
        if (uris.isEmpty()) return
        viewModelScope.launch {
            isLoading = true

            val targetProj = projects.find { it.id == targetProjectId }
            // An unknown project id still imports, under the name "General".
            val projName = targetProj?.name ?: "General"

            // One URI goes to the store as is; several are merged by the PDF engine into one file
            // in blueprintsDir. Both branches yield a Result<DrawingRecord> handled below.
            val result = if (uris.size == 1) {
                // Single PDF import
                loadingMessage = "Importing blueprint to phone..."
                localStore.importLocalUriToPhone(
                    uri = uris.first(),
                    customName = customName,
                    projectId = targetProjectId,
                    projectName = projName
                )
            } else {
                // Multi-page Photo/PDF combination
                loadingMessage = "Combining ${uris.size} files into multi-page PDF..."

                val timestamp = System.currentTimeMillis()
                // The id comes from the clock: 1712345678901 gives "local_1712345678901" and the
                // file "local_1712345678901.pdf".
                val tempId = "local_$timestamp"
                val mergedFile = File(localStore.blueprintsDir, "$tempId.pdf")

                val mergeResult = pdfEngine.mergeUrisToSinglePdf(uris, mergedFile)
                if (mergeResult.isSuccess) {
                    val totalPages = mergeResult.getOrThrow()
                    val currentString = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date())
                    // A blank name is replaced by one with the merged page count, e.g. "Combined
                    // Blueprint (3 pages)".
                    val finalName = if (customName.isBlank()) "Combined Blueprint ($totalPages pages)" else customName

                    // The id is negative: 1712345678901 % 1000000 = 678901 gives -678901, so the
                    // checks for id > 0 treat the record as phone-only.
                    val customDw = DrawingRecord(
                        id = -(System.currentTimeMillis() % 1000000).toInt(), // Offline local ID
                        localId = tempId,
                        projectId = targetProjectId,
                        projectName = projName,
                        name = finalName,
                        originalPath = mergedFile.name,
                        updatedByName = currentUser?.name ?: "Phone Local",
                        updatedAt = currentString,
                        localFilePath = mergedFile.absolutePath,
                        syncState = StorageSyncState.LOCAL_ONLY
                    )
                    localStore.upsertLocalDrawing(customDw)
                    Result.success(customDw)
                } else {
                    // isSuccess was false, so exceptionOrNull is non-null and the failure carries
                    // the merge error.
                    Result.failure(mergeResult.exceptionOrNull()!!)
                }
            }

            // The new record is put at the top of the list before any upload.
            result.onSuccess { localRec ->
                drawings = listOf(localRec) + drawings

                // Upload only happens for server users when requested; offline or signed-out users
                // just get the phone copy.
                if (uploadToServerToo && (currentUser?.id ?: 0) > 0) {
                    loadingMessage = "Uploading \"${localRec.name}\" to GalraVik server..."
                    val localFileToUpload = File(localRec.localFilePath!!)
                    val uploadRes = apiClient.uploadBlueprintFileToServer(
                        userId = currentUser!!.id,
                        projectId = targetProjectId,
                        name = localRec.name,
                        file = localFileToUpload
                    )
                    if (uploadRes.isSuccess) {
                        val newSrvId = uploadRes.getOrThrow()
                        // Mark as saved on this phone so it doesn't alert about its own upload
                        notificationManager.markDrawingSavedOnThisPhone(newSrvId)
                        statusBannerMessage = "Saved on phone & uploaded \"${localRec.name}\" to server!"
                        // The phone entry takes the server id, so the refresh pairs the server copy
                        // with this file instead of listing it twice.
                        val upgraded = localRec.copy(id = newSrvId, syncState = StorageSyncState.DOWNLOADED)
                        localStore.upsertLocalDrawing(upgraded)
                        replaceDrawingInState(upgraded)
                        refreshFromServer(silent = true)
                    } else {
                        statusBannerMessage = "Saved on phone (server upload failed: ${uploadRes.exceptionOrNull()?.message})"
                    }
                } else {
                    statusBannerMessage = "Saved \"${localRec.name}\" on phone!"
                }
            }
            result.onFailure { err ->
                statusBannerMessage = "Import failed: ${err.message}"
            }
            // Loading ends only here, after any upload, so the spinner also covers the upload.
            isLoading = false
        }
    }

    /**
     * Uploads a phone blueprint file to the server project
     */
    fun uploadPhoneDrawingToServer(drawing: DrawingRecord) {
        val userId = currentUser?.id ?: 0
        // Both checks run before launching, so a missing user or file shows a banner without any
        // loading state.
        if (userId <= 0) {
            statusBannerMessage = "Please sign in to upload blueprints to the server."
            return
        }

        val file = drawing.localFilePath?.let { File(it) }
        if (file == null || !file.exists()) {
            statusBannerMessage = "Local file not found on phone."
            return
        }

        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Uploading \"${drawing.name}\" to server..."

            // Project fallback: the drawing's project if positive, else the first known project,
            // else 1.
            val targetProjId = if (drawing.projectId > 0) drawing.projectId else (projects.firstOrNull()?.id ?: 1)
            val uploadResult = apiClient.uploadBlueprintFileToServer(
                userId = userId,
                projectId = targetProjId,
                name = drawing.name,
                file = file
            )
            isLoading = false

            // The record keeps its localId and file but takes the server id. Its old id was
            // non-positive, so replaceDrawingInState matches it by localId, and the refresh pairs
            // the server copy with this file.
            uploadResult.onSuccess { newSrvId ->
                // Mark as saved on this phone so it doesn't alert about its own upload
                notificationManager.markDrawingSavedOnThisPhone(newSrvId)
                val upgradedDw = drawing.copy(
                    id = newSrvId,
                    syncState = StorageSyncState.DOWNLOADED
                )
                localStore.upsertLocalDrawing(upgradedDw)
                replaceDrawingInState(upgradedDw)
                statusBannerMessage = "Uploaded \"${drawing.name}\" to server!"
                refreshFromServer(silent = true)
            }
            uploadResult.onFailure { err ->
                statusBannerMessage = "Server upload failed: ${err.message}"
            }
        }
    }

    /**
     * Uploads any photos attached to the document which are sitting locally on the phone
     * to the server storage.
     */
    private suspend fun uploadPendingOfflinePhotos(
        projectId: Int,
        pagesMap: Map<Int, PageAnnotations>
    ) {
        // Skipped for non-positive projects. A photo is uploaded only if it has a non-blank local
        // path, a url not already starting with "uploads/" or "http", and a file that exists.
        // Success overwrites photo.url in place, so the caller's map carries the server path into
        // the JSON it merges and sends. A failed upload leaves the photo unchanged for a later
        // sync.
        if (projectId <= 0) return
        for (pageAnn in pagesMap.values) {
            for (photo in pageAnn.photos) {
                // Check if it is storage-backed offline photo
                val localPath = photo.localPath
                if (localPath != null && localPath.isNotBlank() &&
                    !photo.url.startsWith("uploads/") && !photo.url.startsWith("http")) {
                    val photoFile = File(localPath)
                    if (photoFile.exists()) {
                        val uploadRes = apiClient.uploadDrawingPhoto(projectId, photoFile)
                        uploadRes.onSuccess { serverPathUrl ->
                            // Update the photo mapping url directly
                            photo.url = serverPathUrl
                        }
                    }
                }
            }
        }
    }

    /**
     * Saving and Notifying Mechanisms
     */
    fun saveAnnotations(
        drawing: DrawingRecord,
        allPagesMap: MutableMap<Int, PageAnnotations>,
        scaleRatio: Double?
    ) {
        // Saves in two stages: the local record is written first, then, for server drawings with a
        // server user, the pages are merged with the team's current version and pushed.
        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Saving annotations..."

            // Serialised before any photo upload, so the locally stored JSON keeps local photo
            // urls until a successful server save replaces the record.
            val jsonString = AnnotationsEnvelope.serialize(allPagesMap)
            val currentDateStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date())

            // 1. Save locally first
            val localUpdatedDrawing = drawing.copy(
                annotationsData = jsonString,
                updatedAt = currentDateStr,
                updatedBy = currentUser?.id,
                updatedByName = currentUser?.name ?: "Local User",
                scaleRatio = scaleRatio,
                // Switch state to MODIFIED_OFFLINE until synced
                syncState = if (drawing.id > 0) {
                    StorageSyncState.MODIFIED_OFFLINE
                } else {
                    StorageSyncState.LOCAL_ONLY
                }
            )
            // Store, list and editor are updated before any network call, so the edit survives a
            // failed or missing connection. Server drawings become MODIFIED_OFFLINE, which
            // syncAllOfflineEditsToServer picks up later; phone-only ones stay LOCAL_ONLY.
            localStore.upsertLocalDrawing(localUpdatedDrawing)
            replaceDrawingInState(localUpdatedDrawing)
            activeEditingDrawing = localUpdatedDrawing

            // 2. Push to the team server when signed in and the drawing exists there
            val userIdForServer = currentUser?.id ?: 0
            // Requires both a server drawing and a server user; otherwise the save ends with the
            // offline banner.
            if (drawing.id > 0 && userIdForServer > 0) {
                // Upload of PENDING photos
                uploadPendingOfflinePhotos(drawing.projectId, allPagesMap)

                // --- THREE-WAY MERGE LOGIC: fetch CURRENT team server version ---
                var currentServerJson: String? = null
                var currentServerScale: Double? = null

                // If the fetch fails, currentServerJson stays null and is passed to the merge as
                // null.
                val serverDetailRes = apiClient.fetchDrawingAnnotation(drawing.id)
                serverDetailRes.onSuccess { snapshot ->
                    currentServerJson = snapshot.annotationsData
                    currentServerScale = snapshot.scaleRatio
                }

                // Merge remote teammate updates with our local edits
                val mergeResult = AnnotationsEnvelope.threeWayMerge(
                    baseJson = drawing.baseServerAnnotationsData,
                    serverJson = currentServerJson,
                    localPagesMap = allPagesMap
                )
                // first is the merged page map to send; second is the count of incoming team
                // changes, used only for the banner.
                val finalMergedMap = mergeResult.first
                val incomingTeamMergeCount = mergeResult.second
                // The editor's scale wins; the server's scale is used only when the editor passed
                // null.
                val finalScaleRatio = scaleRatio ?: currentServerScale
                val finalMergedJson = AnnotationsEnvelope.serialize(finalMergedMap)

                // Mark as saved on this phone before saving to the server
                notificationManager.markDrawingSavedOnThisPhone(drawing.id)

                val srvRes = apiClient.saveAnnotationToServer(
                    drawingId = drawing.id,
                    annotatedDataUrl = "",
                    annotationsDataJson = finalMergedJson,
                    userId = userIdForServer,
                    scaleRatio = finalScaleRatio
                )
                // Loading ends before the result is handled, so the banner follows straight away.
                isLoading = false

                // Update local base versions to the new merged state
                srvRes.onSuccess {
                    // The merged JSON becomes both the working annotations and
                    // baseServerAnnotationsData, so the next three-way merge uses it as the common
                    // ancestor.
                    val syncedDw = localUpdatedDrawing.copy(
                        syncState = StorageSyncState.DOWNLOADED,
                        scaleRatio = finalScaleRatio,
                        annotationsData = finalMergedJson, // write back the merged JSON
                        baseServerAnnotationsData = finalMergedJson // New server baseline
                    )
                    localStore.upsertLocalDrawing(syncedDw)
                    replaceDrawingInState(syncedDw)
                    // The editor is given the synced record, so it carries the merged team marks
                    // and the new baseline.
                    activeEditingDrawing = syncedDw

                    statusBannerMessage = if (incomingTeamMergeCount > 0) {
                        "Saved & merged $incomingTeamMergeCount team change(s) from server (0 changes lost)!"
                    } else {
                        "Saved on phone & synced to GalraVik team server!"
                    }

                    // Notify Team
                    viewModelScope.launch {
                        // Runs in its own coroutine, so this save finishes without waiting for it.
                        updateBaselineAfterSaveAnnotations(userIdForServer, drawing)
                    }
                }
                // On failure the MODIFIED_OFFLINE record written earlier stays, so a later sync
                // retries the edit.
                srvRes.onFailure { err ->
                    statusBannerMessage = "Saved on phone (Offline — tap 'Merge & Sync' when online: ${err.message})"
                }
            } else {
                isLoading = false
                statusBannerMessage = "Saved offline on phone! Tap 'Merge & Sync' when online to push to team."
            }
        }
    }

    fun syncOfflineEditsToServer(drawing: DrawingRecord) {
        // Drawings without a server id cannot be merged, so they go to the full upload path
        // instead.
        if (drawing.id <= 0) {
            uploadPhoneDrawingToServer(drawing)
            return
        }
        val userId = currentUser?.id ?: 0
        if (userId <= 0) {
            statusBannerMessage = "Please sign in (tap 'Sign In' at top-right) to merge & sync with the team server."
            return
        }

        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Merging & syncing \"${drawing.name}\" with team server..."

            // No editor map is available here, so the stored annotations JSON is parsed back into
            // pages; photos are uploaded from and merged into this map.
            val safeLocalMap = AnnotationsEnvelope.parse(drawing.annotationsData)

            // First, upload any new photos
            uploadPendingOfflinePhotos(drawing.projectId, safeLocalMap)

            // Fetch latest server annotations
            var currentServerJson: String? = null
            var currentServerScale: Double? = null

            val serverDetailRes = apiClient.fetchDrawingAnnotation(drawing.id)
            serverDetailRes.onSuccess { snapshot ->
                isConnectedToServer = true
                currentServerJson = snapshot.annotationsData
                currentServerScale = snapshot.scaleRatio
            }

            // Three-Way merge local map with fetched server state
            val mergeResult = AnnotationsEnvelope.threeWayMerge(
                baseJson = drawing.baseServerAnnotationsData,
                serverJson = currentServerJson,
                localPagesMap = safeLocalMap
            )
            val finalMergedMap = mergeResult.first
            val incomingTeamMergeCount = mergeResult.second
            // The record's own scale wins, with the server's scale only as a fallback.
            val finalScaleRatio = drawing.scaleRatio ?: currentServerScale
            val finalMergedJson = AnnotationsEnvelope.serialize(finalMergedMap)

            // Mark as saved on this phone before saving to the server
            notificationManager.markDrawingSavedOnThisPhone(drawing.id)

            // Save merged JSON to the backend server
            val srvRes = apiClient.saveAnnotationToServer(
                drawingId = drawing.id,
                annotatedDataUrl = "",
                annotationsDataJson = finalMergedJson,
                userId = userId,
                scaleRatio = finalScaleRatio
            )
            isLoading = false

            srvRes.onSuccess {
                // Built from the passed record, so it keeps that record's localId and id for
                // replaceDrawingInState.
                val syncedDw = drawing.copy(
                    syncState = StorageSyncState.DOWNLOADED,
                    scaleRatio = finalScaleRatio,
                    annotationsData = finalMergedJson, // Write merged database matching team state
                    baseServerAnnotationsData = finalMergedJson,
                )
                localStore.upsertLocalDrawing(syncedDw)
                replaceDrawingInState(syncedDw)

                statusBannerMessage = if (incomingTeamMergeCount > 0) {
                    "Synced \"${drawing.name}\" & merged $incomingTeamMergeCount team annotation(s) (no changes lost)!"
                } else {
                    "Synced \"${drawing.name}\" to team server!"
                }

                // Notify Team
                viewModelScope.launch {
                    // Launched separately, so the sync coroutine ends without waiting for it.
                    updateBaselineAfterSyncOfflineEdits(userId, drawing)
                }
            }
            // On failure the stored record keeps its MODIFIED_OFFLINE state for a later retry.
            srvRes.onFailure { err ->
                statusBannerMessage = "Sync failed: ${err.message}"
            }
        }
    }

    fun syncAllOfflineEditsToServer() {
        // Only MODIFIED_OFFLINE records are taken, so LOCAL_ONLY phone drawings are not uploaded
        // here. The list is captured before launching, so edits saved during the loop wait for a
        // later run.
        val pendingList = drawings.filter { it.syncState == StorageSyncState.MODIFIED_OFFLINE }
        if (pendingList.isEmpty()) return

        val userId = currentUser?.id ?: 0
        if (userId <= 0) {
            statusBannerMessage = "Please tap 'Sign In' at top-right first to sync offline edits to the server."
            return
        }

        viewModelScope.launch {
            isLoading = true
            var syncCount = 0
            var mergeCount = 0
            for (dw in pendingList) {
                // The label counts successes so far, not loop position.
                loadingMessage = "Merging & syncing \"${dw.name}\" (${syncCount + 1}/${pendingList.size})..."
                val localMap = AnnotationsEnvelope.parse(dw.annotationsData)

                // Upload any new photos
                uploadPendingOfflinePhotos(dw.projectId, localMap)

                // Fetch latest server state
                var srvJson: String? = null
                var srvScale: Double? = null
                // As in the single sync, a failed fetch leaves srvJson null for the merge.
                val checkRes = apiClient.fetchDrawingAnnotation(dw.id)
                checkRes.onSuccess {
                    srvJson = it.annotationsData
                    srvScale = it.scaleRatio
                }

                // Run three-way merge
                val mergeRes = AnnotationsEnvelope.threeWayMerge(
                    baseJson = dw.baseServerAnnotationsData,
                    serverJson = srvJson,
                    localPagesMap = localMap
                )
                val merged = mergeRes.first
                val mergedCount = mergeRes.second
                val finalScale = dw.scaleRatio ?: srvScale
                val finalMergedJson = AnnotationsEnvelope.serialize(merged)

                notificationManager.markDrawingSavedOnThisPhone(dw.id)
                val res = apiClient.saveAnnotationToServer(
                    drawingId = dw.id,
                    annotatedDataUrl = "",
                    annotationsDataJson = finalMergedJson,
                    userId = userId,
                    scaleRatio = finalScale
                )
                // Failures are skipped without a banner: the record stays MODIFIED_OFFLINE and is
                // not counted, so with 2 of 3 succeeding the banner reads "Synced 2 offline
                // drawing(s)".
                res.onSuccess {
                    syncCount++
                    mergeCount += mergedCount
                    val updatedRec = dw.copy(
                        syncState = StorageSyncState.DOWNLOADED,
                        scaleRatio = finalScale,
                        annotationsData = finalMergedJson,
                        baseServerAnnotationsData = finalMergedJson
                    )
                    localStore.upsertLocalDrawing(updatedRec)
                    replaceDrawingInState(updatedRec)
                }
            }
            isLoading = false
            statusBannerMessage = "Synced $syncCount offline drawing(s) & merged $mergeCount team change(s)!"
            // One silent refresh runs after the whole batch, not per drawing.
            refreshFromServer(silent = true)
        }
    }

    /**
     * Creates a flattened copy. The baked image is saved as a PNG in blueprintsDir under
     * "clone_<millis>" and listed as a phone-only drawing with a negative id. If the user and the
     * source project are both on the server, it is also sent as a PNG data URL, and the server id
     * replaces the local one.
     */
    fun saveAsNewDrawingCopy(
        sourceDrawing: DrawingRecord,
        newName: String,
        bakedBitmap: Bitmap,
        scaleRatio: Double?
    ) {
        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Saving copy \"$newName\"..."

            val timestamp = System.currentTimeMillis()
            val tempId = "clone_$timestamp"

            // 1. Save baked image locally
            val outFile = File(localStore.blueprintsDir, "$tempId.png")
            // PNG is lossless, so the quality value 100 is ignored by compress.
            FileOutputStream(outFile).use { out ->
                bakedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }

            val currentStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date())

            // A var because a successful server save replaces it with a copy that carries the
            // server id.
            var newDwRecord = DrawingRecord(
                id = -(System.currentTimeMillis() % 1000000).toInt(),
                localId = tempId,
                projectId = sourceDrawing.projectId,
                projectName = sourceDrawing.projectName,
                name = newName,
                originalPath = outFile.name,
                scaleRatio = scaleRatio,
                updatedBy = currentUser?.id,
                updatedByName = currentUser?.name ?: "Phone User",
                updatedAt = currentStr,
                localFilePath = outFile.absolutePath,
                syncState = StorageSyncState.LOCAL_ONLY
            )

            // 2. Save clone-copy to GalraVik remote server if online
            val userIdForServer = currentUser?.id ?: 0
            // The server receives the baked image as a PNG data URL in annotationsData. The marks
            // are in that image, so neither copy holds them again as annotations.
            if (userIdForServer > 0 && sourceDrawing.projectId > 0) {
                // Encode the baked bitmap as a PNG data URL for upload
                val dataUrl = pdfEngine.encodeBitmapToDataUrlPng(bakedBitmap)

                val srvRes = apiClient.saveCloneDrawingOnServer(
                    userId = userIdForServer,
                    projectId = sourceDrawing.projectId,
                    newName = newName,
                    dataUrlPng = dataUrl
                )

                // On failure the record stays LOCAL_ONLY with its negative id, and the banner
                // still reports the save.
                srvRes.onSuccess { newSrvId ->
                    // Mark as saved on this phone so it doesn't alert about its own upload
                    notificationManager.markDrawingSavedOnThisPhone(newSrvId)
                    newDwRecord = newDwRecord.copy(
                        id = newSrvId,
                        syncState = StorageSyncState.DOWNLOADED
                    )
                }
            }

            // Register in local cache
            localStore.upsertLocalDrawing(newDwRecord)
            // Prepended rather than replaced, because this is a new record; it also becomes the
            // drawing open in the editor.
            drawings = listOf(newDwRecord) + drawings
            activeEditingDrawing = newDwRecord
            isLoading = false
            statusBannerMessage = "Saved \"$newName\" as new drawing!"
        }
    }

    fun deleteDrawingEverywhere(drawing: DrawingRecord) {
        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Deleting \"${drawing.name}\"..."

            // Delete phone local
            localStore.removeLocalCopy(drawing)

            // Delete from GalraVik server if available
            val userIdForServer = currentUser?.id ?: 0
            if (drawing.id > 0 && userIdForServer > 0) {
                apiClient.deleteDrawingOnServer(userIdForServer, drawing.id)
                // Proceed even if server deletion failed (deleted locally)
            }

            // Update UI
            drawings = drawings.filterNot { it.id == drawing.id && drawing.id > 0 || it.localId == drawing.localId }
            isLoading = false
            statusBannerMessage = "Deleted \"${drawing.name}\""
        }
    }

    /**
     * Matches by positive server id or by localId; every matching entry is replaced. With no match
     * the list is unchanged and nothing is added. Negative ids never match by id, so phone-only
     * drafts are told apart only by localId.
     */
    private fun replaceDrawingInState(updated: DrawingRecord) {
        drawings = drawings.map {
            if ((updated.id > 0 && it.id == updated.id) || it.localId == updated.localId) {
                updated
            } else {
                it
            }
        }
    }
}

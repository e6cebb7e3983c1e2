/*
 * Renders the drawing dashboard as a Compose screen that reads all of its data from one
 * DrawingsViewModel and sends every button press back to a view-model method. The drawing list is
 * filtered in memory on each recomposition by project, search text, the originals switch and the
 * active tab. Local remembered state holds only what the three overlay panels need: the alerts
 * flag, the drawing waiting for delete confirmation, and the picked files with the import form's
 * fields. The file picker fills the import state, and the import panel hands it to the view model
 * and then clears it. Private helpers draw each drawing row, the dismissible banners, selectable
 * text choices and the in-window panel that all three dialogs use.
 */
package uk.co.galravik.drawings.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.galravik.drawings.model.DrawingRecord
import uk.co.galravik.drawings.model.StorageSyncState

/**
 * Shared accent colour for selected choices, the unread alert count and each row's summary line.
 */
private val Amber = Color(0xFFF59E0B)

/**
 * The drawing list with its filters and every list action of the view model. Dialogs are drawn
 * as panels inside this screen (no popup windows), so the whole screen is one semantics tree.
 */
@Composable
fun DrawingsDashboardScreen(viewModel: DrawingsViewModel) {
    var showAlerts by remember { mutableStateOf(false) }
    // Non-null only while the delete confirmation is showing, and holds the drawing that the panel
    // names and passes on.
    var pendingDelete by remember { mutableStateOf<DrawingRecord?>(null) }
    // A non-empty list both opens the import panel and carries the files to import, so clearing it
    // closes the panel.
    var importUris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // These three form fields are reset each time new files are picked, so a cancelled earlier
    // import leaves no values behind.
    var importName by remember { mutableStateOf("") }
    var importProjectId by remember { mutableStateOf(0) }
    var importUpload by remember { mutableStateOf(false) }
    // OpenMultipleDocuments gives an empty list when the user picks nothing, and that case is
    // ignored so no empty import panel opens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            importName = ""
            // Defaults to the current project filter, then the first project, then 0; e.g. with no
            // filter and projects with ids 7 and 9 it gives 7, and with no projects no Choice
            // shows as selected.
            importProjectId = viewModel.selectedProjectId ?: viewModel.projects.firstOrNull()?.id ?: 0
            importUpload = false
            importUris = uris
        }
    }
    val user = viewModel.currentUser
    // Trimmed so a query of only spaces shows every drawing and surrounding spaces don't block a
    // match.
    val query = viewModel.searchQuery.trim()
    // A drawing is shown only when all four tests pass; e.g. with project 3 selected, query
    // "roof", originals hidden and tab 2, a LOCAL_ONLY "Roof plan" in project 3 that is not a
    // read-only original is listed, but the same drawing in the DOWNLOADED state is not. The list
    // is rebuilt on each recomposition, not remembered.
    val shown = viewModel.drawings.filter { d ->
        (viewModel.selectedProjectId == null || d.projectId == viewModel.selectedProjectId) &&
            (query.isEmpty() || d.name.contains(query, ignoreCase = true)) &&
            (viewModel.showOriginalBlueprints || !d.isReadOnlyOriginal) &&
            when (viewModel.activeFilterTab) {
                // Tab indexes follow the label order of the TabRow below: 0 All, 1 On phone, 2 To
                // sync.
                1 -> d.isSavedOnPhone
                2 -> d.syncState == StorageSyncState.MODIFIED_OFFLINE || d.syncState == StorageSyncState.LOCAL_ONLY
                else -> true
            }
    }

    // slateColors applies to everything in the screen, the panels included.
    MaterialTheme(colorScheme = slateColors) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The Box stacks the panels after the Column, so they are drawn on top of it.
            Box {
                // While a panel is open the screen below leaves the semantics tree, as under a modal dialog.
                val modal = showAlerts || pendingDelete != null || importUris.isNotEmpty()
                // The Column stays composed while a panel is open, so its scroll positions and
                // field contents are kept and only its semantics are cleared.
                Column(
                    Modifier.fillMaxSize().then(if (modal) Modifier.clearAndSetSemantics { } else Modifier).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(user?.name ?: "", fontWeight = FontWeight.Bold)
                            // For example role "pm" while connected gives "PM · Connected"; with
                            // no user the line starts with " · ".
                            Text(
                                "${user?.role?.uppercase() ?: ""} · " +
                                    if (viewModel.isConnectedToServer) "Connected" else "Offline",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Alerts are marked read as soon as the panel opens, so the count badge
                        // disappears while the list is being viewed.
                        TextButton(onClick = { showAlerts = true; viewModel.markAlertsRead() }) {
                            Icon(Icons.Default.Notifications, contentDescription = "Alerts")
                            // The badge appears only for a positive count.
                            if (viewModel.unreadAlertsCount > 0) Text("${viewModel.unreadAlertsCount}", color = Amber)
                        }
                        TextButton(onClick = { viewModel.refreshFromServer() }) { Text("Sync") }
                        TextButton(onClick = { viewModel.logout() }) { Text("Sign out") }
                    }
                    // The status banner shows while statusBannerMessage is non-null.
                    viewModel.statusBannerMessage?.let { message ->
                        Banner(message, "Dismiss banner", { viewModel.dismissBanner() })
                    }
                    // The update banner shows while availableUpdateVersion is non-null, with a
                    // progress bar during download and otherwise an "Update now" button.
                    viewModel.availableUpdateVersion?.let { version ->
                        Banner(
                            "Update $version available (installed ${viewModel.installedVersionName})",
                            "Dismiss update",
                            { viewModel.dismissUpdateBanner() }
                        ) {
                            if (viewModel.isDownloadingUpdate) {
                                // updateDownloadProgress is divided by 100, so a value of 45 gives
                                // a 0.45 fraction of the bar.
                                LinearProgressIndicator(
                                    progress = { viewModel.updateDownloadProgress / 100f },
                                    Modifier.fillMaxWidth()
                                )
                            } else {
                                TextButton(onClick = { viewModel.downloadAndInstallUpdate() }) { Text("Update now") }
                            }
                        }
                    }
                    // Project filter: "All projects" stands for a null selection; the row scrolls
                    // sideways so long project lists stay reachable.
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        Choice("All projects", viewModel.selectedProjectId == null) { viewModel.selectedProjectId = null }
                        viewModel.projects.forEach { p ->
                            Choice(p.name, viewModel.selectedProjectId == p.id) { viewModel.selectedProjectId = p.id }
                        }
                    }
                    // Writes the raw text back to the view model; only the filter above uses the
                    // trimmed copy.
                    OutlinedTextField(
                        viewModel.searchQuery, { viewModel.searchQuery = it }, Modifier.fillMaxWidth(),
                        label = { Text("Search drawings") }, singleLine = true,
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
                    )
                    TabRow(selectedTabIndex = viewModel.activeFilterTab) {
                        listOf("All", "On phone", "To sync").forEachIndexed { i, label ->
                            Tab(
                                selected = viewModel.activeFilterTab == i,
                                onClick = { viewModel.activeFilterTab = i },
                                text = { Text(label) }
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The whole row is one toggleable with Role.Switch, and the Switch has no
                        // handler of its own, so tapping the label also flips it and accessibility
                        // services see one control.
                        Row(
                            Modifier.weight(1f).toggleable(viewModel.showOriginalBlueprints, role = Role.Switch) {
                                // The change goes through updateShowOriginalBlueprints rather than
                                // a direct assignment to the property.
                                viewModel.updateShowOriginalBlueprints(it)
                            },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Switch(checked = viewModel.showOriginalBlueprints, onCheckedChange = null)
                            Text("Show originals", Modifier.padding(start = 8.dp))
                        }
                        // The picker offers PDFs and images of any type.
                        TextButton(onClick = { picker.launch(arrayOf("application/pdf", "image/*")) }) { Text("Import") }
                    }
                    // This checks every drawing, not only the shown ones, and only
                    // MODIFIED_OFFLINE, so LOCAL_ONLY drawings alone do not bring the button up.
                    if (viewModel.drawings.any { it.syncState == StorageSyncState.MODIFIED_OFFLINE }) {
                        TextButton(onClick = { viewModel.syncAllOfflineEditsToServer() }) { Text("Sync all offline edits") }
                    }
                    // weight(1f) gives the list whatever height is left below the controls.
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // No key is given, so rows are tracked by position; each delete lambda
                        // captures its own drawing.
                        items(shown) { d ->
                            DrawingRow(d, user?.isPmOrSupervisor() == true, viewModel) { pendingDelete = d }
                        }
                    }
                }

                if (showAlerts) {
                    Panel("Team alerts") {
                        if (viewModel.recentAlerts.isEmpty()) Text("No alerts")
                        viewModel.recentAlerts.forEach { a ->
                            Column(
                                Modifier.fillMaxWidth().clickable {
                                    showAlerts = false
                                    viewModel.openDrawingByIdFromNotification(a.drawingId)
                                }.padding(vertical = 6.dp)
                            ) {
                                Text(
                                    "${a.editorName} ${if (a.isNewUpload) "uploaded" else "updated"} \"${a.drawingName}\"",
                                    fontWeight = FontWeight.Bold
                                )
                                Text("${a.projectName} · ${a.timestamp}", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            // Clear leaves the panel open, which then shows "No alerts" if the
                            // list is empty.
                            TextButton(onClick = { viewModel.clearAlertHistory() }) { Text("Clear") }
                            TextButton(onClick = { viewModel.sendTestPushNotification() }) { Text("Send test notification") }
                            TextButton(onClick = { showAlerts = false }) { Text("Close") }
                        }
                    }
                }

                pendingDelete?.let { d ->
                    Panel("Delete \"${d.name}\" from this phone and the server?") {
                        Row {
                            TextButton(onClick = { pendingDelete = null }) { Text("Cancel") }
                            // The confirmation is cleared before deleting, so the panel closes
                            // whatever the delete call does; d is the drawing captured when the
                            // panel was drawn.
                            TextButton(onClick = { pendingDelete = null; viewModel.deleteDrawingEverywhere(d) }) {
                                Text("Delete")
                            }
                        }
                    }
                }

                if (importUris.isNotEmpty()) {
                    Panel("Import ${importUris.size} file(s)") {
                        // The name is trimmed on submit, so a name made only of spaces reaches the
                        // view model as an empty string.
                        OutlinedTextField(
                            importName, { importName = it }, Modifier.fillMaxWidth(),
                            label = { Text("Name (blank keeps the file's name)") }, singleLine = true
                        )
                        Text("Project", style = MaterialTheme.typography.bodySmall)
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            // Unlike the filter row there is no "All" choice, so an import always
                            // carries a single project id.
                            viewModel.projects.forEach { p ->
                                Choice(p.name, importProjectId == p.id) { importProjectId = p.id }
                            }
                        }
                        // Same single-control pattern as the originals switch, here with
                        // Role.Checkbox.
                        Row(
                            Modifier.fillMaxWidth().toggleable(importUpload, role = Role.Checkbox) { importUpload = it },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(checked = importUpload, onCheckedChange = null)
                            Text("Upload to server too")
                        }
                        Row {
                            TextButton(onClick = { importUris = emptyList() }) { Text("Cancel") }
                            // The list is copied before the state is cleared, because reading
                            // importUris after the write would already give the empty list.
                            TextButton(onClick = {
                                val uris = importUris
                                importUris = emptyList()
                                viewModel.importBlueprintsFromPhone(uris, importName.trim(), importProjectId, importUpload)
                            }) { Text("Import") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The opt-in is needed for FlowRow, which wraps the action buttons onto further lines when they
 * don't fit.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DrawingRow(d: DrawingRecord, canDelete: Boolean, viewModel: DrawingsViewModel, onDelete: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Text(d.name, fontWeight = FontWeight.Bold)
            Text(
                listOfNotNull(
                    d.projectName,
                    if (d.isPdf) "PDF" else "Image",
                    if (d.hasAnnotations) "Annotated" else null,
                    syncStateLabel(d.syncState)
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = Amber
            )
            // Shown when either value is present; a missing name reads "unknown" and a missing
            // time is left blank.
            if (d.updatedByName != null || d.updatedAt != null) {
                Text(
                    "Updated by ${d.updatedByName ?: "unknown"} ${d.updatedAt ?: ""}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            FlowRow {
                TextButton(onClick = { viewModel.openDrawingInEditor(d) }) { Text("Open") }
                // Only CLOUD_ONLY drawings offer the download.
                if (d.syncState == StorageSyncState.CLOUD_ONLY) {
                    TextButton(onClick = { viewModel.downloadBlueprintToPhone(d) }) { Text("Save to phone") }
                }
                // Based on the isSavedOnPhone flag rather than on syncState, so this test and the
                // ones before and after can each show their own button.
                if (d.isSavedOnPhone) {
                    TextButton(onClick = { viewModel.removeLocalPhoneCopy(d) }) { Text("Remove phone copy") }
                }
                // Upload appears for any drawing whose id is zero or negative.
                if (d.id <= 0) {
                    TextButton(onClick = { viewModel.uploadPhoneDrawingToServer(d) }) { Text("Upload") }
                }
                // The same two states that tab 2 lists get the merge action.
                if (d.syncState == StorageSyncState.MODIFIED_OFFLINE || d.syncState == StorageSyncState.LOCAL_ONLY) {
                    TextButton(onClick = { viewModel.syncOfflineEditsToServer(d) }) { Text("Merge & sync") }
                }
                if (canDelete) {
                    // onDelete only sets pendingDelete, so deleting always goes through the
                    // confirmation panel.
                    TextButton(
                        onClick = onDelete,
                        colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFF87171))
                    ) { Text("Delete") }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so it must name every StorageSyncState value, and adding a new
 * value stops this from compiling until it gets a label.
 */
private fun syncStateLabel(state: StorageSyncState): String = when (state) {
    StorageSyncState.CLOUD_ONLY -> "On server only"
    StorageSyncState.DOWNLOADED -> "Saved on phone"
    StorageSyncState.MODIFIED_OFFLINE -> "Edited offline, not synced"
    StorageSyncState.LOCAL_ONLY -> "Only on this phone"
}

@Composable
private fun Banner(message: String, dismissLabel: String, onDismiss: () -> Unit, extra: @Composable () -> Unit = {}) {
    Surface(color = MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(12.dp)) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(message)
                extra()
            }
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = dismissLabel) }
        }
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        colors = ButtonDefaults.textButtonColors(contentColor = if (selected) Amber else Color(0xFF94A3B8))
    ) { Text(label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) }
}

// A dialog drawn over the screen in the same window.
@Composable
private fun Panel(title: String, content: @Composable ColumnScope.() -> Unit) {
    Box(
        // Taps on the dimmed backdrop are swallowed so the list below stays untouched.
        Modifier.fillMaxSize().background(Color(0x990F172A)).pointerInput(Unit) { detectTapGestures { } },
        contentAlignment = Alignment.Center
    ) {
        Surface(Modifier.padding(24.dp), color = MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(16.dp)) {
            // heightIn comes before verticalScroll, so the column is capped at 520 dp and scrolls
            // when its content is taller.
            Column(
                Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(title, fontWeight = FontWeight.Bold)
                content()
            }
        }
    }
}

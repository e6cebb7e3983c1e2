/*
 * Builds the sign-in form from values the api client already holds. Each edit stays in local
 * remembered state, and the fields reach the view model only when Sign in is pressed. The banner
 * is read from the view model and closed through dismissBanner. The saved-accounts list is a
 * snapshot of at most five entries. Tapping one copies it into the fields, and removing one
 * deletes it through the api client, then reads the list again.
 */
package uk.co.galravik.drawings.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Sign-in form. Fields are sent to the server as typed; the server's answer shows in the banner.
 */
@Composable
fun LoginScreen(viewModel: DrawingsViewModel) {
    val api = viewModel.apiClient
    // remember runs each initial read only on first composition, so later changes in the api
    // client never overwrite what the user has typed.
    var serverUrl by remember { mutableStateOf(api.baseUrl) }
    var email by remember { mutableStateOf(api.savedEmail) }
    // The password is prefilled only when rememberCredentials is set; otherwise the field starts
    // empty even if a password is stored.
    var password by remember { mutableStateOf(if (api.rememberCredentials) api.savedPassword else "") }
    var savePassword by remember { mutableStateOf(api.rememberCredentials) }
    // The list is held in state, so the remove button must reassign it for the rows to change;
    // take(5) caps the rows at five.
    var accounts by remember { mutableStateOf(api.getSavedAccounts().take(5)) }

    // The slate palette applies only inside this call, not to the rest of the app.
    MaterialTheme(colorScheme = slateColors) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Scrolling keeps the lower buttons and saved accounts reachable on short screens.
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("GalraVik Drawings", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // The banner appears only while statusBannerMessage is non-null; the close button
                // asks the view model to clear it.
                viewModel.statusBannerMessage?.let { message ->
                    Surface(color = MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(12.dp)) {
                        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The weight lets the message take the leftover width, keeping the
                            // close icon at the row's end.
                            Text(message, Modifier.weight(1f))
                            IconButton(onClick = { viewModel.dismissBanner() }) {
                                Icon(Icons.Default.Close, contentDescription = "Dismiss banner")
                            }
                        }
                    }
                }
                // The Uri keyboard only changes which keys are offered; nothing here checks the
                // address.
                OutlinedTextField(
                    serverUrl, { serverUrl = it }, Modifier.fillMaxWidth(),
                    label = { Text("Server URL") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
                )
                OutlinedTextField(
                    email, { email = it }, Modifier.fillMaxWidth(),
                    label = { Text("Email") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                // The transformation masks the display only; the state still holds the plain
                // password that is sent.
                OutlinedTextField(
                    password, { password = it }, Modifier.fillMaxWidth(),
                    label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
                // The whole row toggles, so the label is the control's visible text.
                Row(
                    Modifier.fillMaxWidth().toggleable(savePassword, role = Role.Switch) { savePassword = it },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Save password", Modifier.weight(1f))
                    // With a null handler the switch only mirrors savePassword and takes no taps
                    // itself, so each tap is handled once, by the row.
                    Switch(checked = savePassword, onCheckedChange = null)
                }
                // The four values go to loginToServer exactly as they stand, with no trimming or
                // checks.
                Button(
                    onClick = { viewModel.loginToServer(serverUrl, email, password, savePassword) },
                    Modifier.fillMaxWidth()
                ) { Text("Sign in") }
                // Offline mode ignores every field on this form.
                OutlinedButton(onClick = { viewModel.enterOfflinePhoneMode() }, Modifier.fillMaxWidth()) {
                    Text("Use offline on this phone")
                }
                // The heading shows only when at least one saved account remains.
                if (accounts.isNotEmpty()) {
                    Text("Saved accounts", fontWeight = FontWeight.Bold)
                }
                accounts.forEach { account ->
                    Surface(color = MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(
                                Modifier.weight(1f).clickable {
                                    serverUrl = account.serverUrl
                                    email = account.email
                                    password = account.password
                                }.padding(12.dp)
                            ) {
                                // ifBlank falls back to the email when the name is empty or only
                                // spaces.
                                Text(account.userName.ifBlank { account.email }, fontWeight = FontWeight.Bold)
                                Text("${account.email} · ${account.serverUrl}", style = MaterialTheme.typography.bodySmall)
                            }
                            // Removal is keyed by email; the fresh read is capped again, so with
                            // six saved accounts, removing one shown row brings the sixth into
                            // view.
                            IconButton(onClick = {
                                api.removeSavedAccount(account.email)
                                accounts = api.getSavedAccounts().take(5)
                            }) {
                                Icon(Icons.Default.Close, contentDescription = "Remove ${account.email}")
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The slate palette with the amber accent, shared by the login, dashboard and editor screens. */
internal val slateColors = darkColorScheme(
    primary = Color(0xFFF59E0B),
    onPrimary = Color(0xFF0F172A),
    background = Color(0xFF0F172A),
    surface = Color(0xFF1E293B)
)

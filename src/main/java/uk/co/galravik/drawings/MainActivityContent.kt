/*
 * Builds the activity's root Compose UI from its view model state: a full-screen dark box, padded
 * for the system bars, holding one of three screens plus a loading overlay. The screen is picked
 * in priority order: login, then the editor for an active drawing, otherwise the dashboard. Every
 * screen gets the same view model from the activity, so its state drives what is shown here.
 */
package uk.co.galravik.drawings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uk.co.galravik.drawings.ui.DrawingEditorScreen
import uk.co.galravik.drawings.ui.DrawingsDashboardScreen
import uk.co.galravik.drawings.ui.LoginScreen

internal class MainActivityContent(
    private val activity: MainActivity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0F172A))
                .systemBarsPadding()
        ) {
            val selectedDrawing = activity.viewModel.activeEditingDrawing

            when {
                // Checked first, so the login screen takes precedence even when a drawing is
                // active; the editor is reachable only once this passes.
                !activity.viewModel.isAuthenticatedOrOfflineReady -> {
                    LoginScreen(activity.viewModel)
                }

                selectedDrawing != null -> {
                    // Registered only while the editor is composed, so system back calls
                    // closeDrawingEditor instead of the activity's default back handling.
                    BackHandler {
                        activity.viewModel.closeDrawingEditor()
                    }
                    DrawingEditorScreen(
                        drawing = selectedDrawing,
                        viewModel = activity.viewModel
                    )
                }

                else -> {
                    DrawingsDashboardScreen(activity.viewModel)
                }
            }

            // Dimmed overlay shown on top of the current screen while loading
            if (activity.viewModel.isLoading) {
                // Placed after the screen in the same Box, so it is drawn on top, and its
                // translucent colour lets the screen show through.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x990F172A)),
                    contentAlignment = Alignment.Center
                ) {
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = Color(0xFF1E293B),
                        shadowElevation = 12.dp
                    ) {
                        LoadingCardContent(activity)
                    }
                }
            }
        }
    }
}

/*
 * Lays out the loading card as one padded, vertically centred row with a fixed-size amber spinner,
 * a gap and white text, taking nothing but the activity.
 */
package uk.co.galravik.drawings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The loading card's content: a spinner and the view model's loading message. */
@Composable
internal fun LoadingCardContent(activity: MainActivity) {
    Row(modifier = Modifier.padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color(0xFFF59E0B))
        Spacer(modifier = Modifier.width(16.dp))
        // The message is read from the activity's view model each time this composes, so the card
        // carries no text of its own.
        Text(text = activity.viewModel.loadingMessage, color = Color.White)
    }
}

package uk.co.galravik.drawings

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelLazy
import uk.co.galravik.drawings.data.BlueprintNotificationManager
import uk.co.galravik.drawings.ui.DrawingsViewModel

class MainActivity : ComponentActivity() {

    val viewModel: DrawingsViewModel by ViewModelLazy(
        DrawingsViewModel::class,
        ActivityViewModelStoreProducer(this),
        ActivityViewModelFactoryProducer(this),
        ActivityCreationExtrasProducer(null, this)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called from a lambda: the Compose compiler gives a class that implements a composable
        // function type no Function2 bridge, so handing the class itself to setContent fails at run time.
        val content = MainActivityContent(this)
        setContent { content() }
        openDrawingFromNotification(intent)
        // Team alerts need the runtime permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !viewModel.notificationManager.hasNotificationPermission()
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    // singleTop: a notification tapped while the app runs arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openDrawingFromNotification(intent)
    }

    private fun openDrawingFromNotification(intent: Intent?) {
        viewModel.openDrawingByIdFromNotification(
            intent?.getIntExtra(BlueprintNotificationManager.EXTRA_OPEN_DRAWING_ID, 0) ?: 0
        )
    }
}

/*
 * Returns the activity's ViewModelStore on each call, so view models resolved through it are
 * scoped to that activity.
 */
package uk.co.galravik.drawings

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}

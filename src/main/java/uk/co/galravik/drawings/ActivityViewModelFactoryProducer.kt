/*
 * Wraps an activity as a zero-argument function that returns its default ViewModelProvider.Factory
 * on each call.
 */
package uk.co.galravik.drawings

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ActivityViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}

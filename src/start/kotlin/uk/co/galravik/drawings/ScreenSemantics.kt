package uk.co.galravik.drawings

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString

// Reads and works the Compose screen of an activity under Robolectric through its semantics tree, as a
// user sees it (the start, and tests of jobs that live in a screen).

internal fun nodes(activity: Activity): List<SemanticsNode> = composeViews(activity.window.decorView)
    .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

private fun composeViews(v: View): List<ViewRootForTest> = (if (v is ViewRootForTest) listOf(v) else emptyList()) +
    ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeViews(g.getChildAt(it)) } } ?: emptyList())

internal fun texts(n: SemanticsNode): List<String> = (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
    listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).map { it.text } +
    n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

internal fun screenTexts(activity: Activity): List<String> = nodes(activity).flatMap { texts(it) }

// The control showing exactly that text, else one whose text contains it.
private fun find(activity: Activity, label: String, action: String): SemanticsNode =
    nodes(activity).filter { n -> n.config.any { it.key.name == action } }.let { candidates ->
        candidates.firstOrNull { n -> texts(n).any { it == label } } ?: candidates.firstOrNull { n -> texts(n).any { it.contains(label) } }
    } ?: error("Nothing on screen offers \"$label\"")

// A greyed-out control does nothing when tapped.
internal fun click(activity: Activity, label: String) {
    val node = find(activity, label, SemanticsActions.OnClick.name)
    if (SemanticsProperties.Disabled in node.config) println("  \"$label\" is greyed out: nothing happens")
    else node.config[SemanticsActions.OnClick].action?.invoke()
}

internal fun type(activity: Activity, label: String, value: String) {
    find(activity, label, SemanticsActions.SetText.name).config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
}

/*
 * Points to one element by a type string and an index, compared by value.
 */
package uk.co.galravik.drawings.ui

internal data class SelectedElementRef(
    val type: String,
    val index: Int,
)

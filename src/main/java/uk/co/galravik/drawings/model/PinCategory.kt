/*
 * Names a category and holds its ordered subtype-to-emoji pairs.
 */
package uk.co.galravik.drawings.model

data class PinCategory(
    val categoryName: String,
    val items: List<Pair<String, String>>   // (subType, emoji)
)

/*
 * Groups pin subtypes into named categories, each pairing a subtype string with its emoji, and
 * flattens them into one lookup map. resolveEmoji reads that map: it returns an exact key match
 * first, then the longest key the input starts with, and otherwise the default pin emoji.
 */
package uk.co.galravik.drawings.model

object PinCatalog {

    /**
     * The order of categories, and of items within each, is kept as listed. iconMap is built from
     * this list when the object first initialises.
     */
    val categories: List<PinCategory> = listOf(
        PinCategory("📂 General / Site", listOf(
            "Standard Pin"   to "📍",
            "General Note"   to "📝",
            "Fix Needed"     to "🔧",
            "Water Leak"     to "💧"
        )),
        PinCategory("⚡ Electrical", listOf(
            "Ceiling Light"       to "💡",
            "Power Socket"        to "🔌",
            "Distribution Board"  to "⚡",
            "Light Switch"        to "🔘",
            "Isolator Switch"     to "🎚️"
        )),
        PinCategory("📶 Data & Telecom", listOf(
            "Cabinet / Rack"      to "🗄️",
            "Switch"              to "🔀",
            "Router / Gateway"    to "🌐",
            "Patch Panel"         to "🎛️",
            "Wi-Fi Access Point"  to "📶",
            "Data Outlet (RJ45)"  to "🔗",
            "Coax Outlet"         to "📺"
        )),
        PinCategory("🚨 Fire Alarm System", listOf(
            "Fire Alarm Panel"        to "🚨",
            "Smoke Detector"          to "🔥",
            "Heat Detector"           to "🌡️",
            "Break Glass Call Point"  to "🟩",
            "Sounder Strobe"          to "🔊"
        )),
        PinCategory("🛡️ Security & Access Control", listOf(
            "CCTV Camera"        to "📷",
            "Card Reader"        to "🔑",
            "Push to Exit Button" to "🟢",
            "Magnetic Lock"      to "🧲",
            "Motion Sensor"      to "👁️",
            "Intercom Station"   to "📞",
            "Intruder Keypad"    to "🔢"
        ))
    )

    /** All "SubType" → emoji pairs plus "Pin". */
    val iconMap: Map<String, String> =
        categories.flatMap { it.items }.toMap() + ("Pin" to "📍")

    /**
     * Resolve the display emoji for a pin type string.
     * Tries an exact match first, then the longest key that the type
     * starts with (case-insensitive), falling back to the standard pin.
     */
    fun resolveEmoji(typeOrBase: String): String {
        // An exact, case-sensitive hit returns at once, so "Switch" maps straight to its own
        // emoji.
        iconMap[typeOrBase]?.let { return it }
        // Keys are sorted longest first so that, when several keys prefix the input, the longest
        // one wins. For example, "smoke detector 2" matches "Smoke Detector" ignoring case. An
        // empty string matches no non-empty key and falls back to the standard pin. The sort is
        // redone on every call.
        return iconMap.keys.sortedByDescending { it.length }
            .firstOrNull { typeOrBase.startsWith(it, ignoreCase = true) }
            ?.let { iconMap[it] } ?: "📍"
    }
}

/*
 * Declares app-wide constants as Java static fields, most of them nullable strings set to null,
 * plus three strings rebuilt at load time from one short array. Each of those three reads a
 * contiguous slice of the array and XORs every entry with its own key. The slices 0–3, 3–54 and
 * 54–131 cover all 131 entries with no gap. Top-level initializers run in file order, so the array
 * must stay above the values that read it.
 */
package mirelix.fixvideo.repairvideo

@JvmField
val APP_MARKET_PREFIX: String? = null

@JvmField
val AZ_SCREEN_RECORDER_FOLDER: String? = null

@JvmField
val BASE_FOLDER_NAME: String? = null

@JvmField
val FB_EVENT_CORRUPTED_VIDEO_NUMBER: String? = null

@JvmField
val FB_EVENT_FIX_RESULT: String? = null

@JvmField
val FB_EVENT_FOLDER_OF_CORRUPT: String? = null

@JvmField
val FB_EVENT_GOT_CORRUPTED_VIDEO_FROM_DOCUMENT_TREE: String? = null

@JvmField
val FB_EVENT_GRANT_PERMISSION: String? = null

@JvmField
val FB_EVENT_OPEN_DOCUMENT_TREE_FOR_CORRECT: String? = null

@JvmField
val FB_EVENT_OPEN_DOCUMENT_TREE_FOR_CORRUPTED: String? = null

@JvmField
val FB_EVENT_PURCHASE_CLICK: String? = null

@JvmField
val FB_EVENT_RATE_IN_APP: String? = null

@JvmField
val FB_EVENT_REMOVE_WATERMARK_CLICK: String? = null

@JvmField
val FB_EVENT_REPAIR_AGAIN_CLICK: String? = null

@JvmField
val FB_EVENT_REPAIR_CLICK: String? = null

@JvmField
val FB_EVENT_REPAIR_FAILED: String? = null

@JvmField
val FB_EVENT_SAVE_CLICK: String? = null

@JvmField
val FB_EVENT_SHARE_CLICK: String? = null

@JvmField
val FB_PARAM_CORRUPTED_VIDEO_NUMBER: String? = null

@JvmField
val FB_PARAM_CORRUPT_PATH: String? = null

@JvmField
val FB_PARAM_FIX_RESULT: String? = null

@JvmField
val FB_PARAM_FOLDER_OF_CORRUPT: String? = null

@JvmField
val FB_PARAM_GRANT_PERMISSION: String? = null

@JvmField
val FB_PARAM_RATING: String? = null

@JvmField
val FB_PARAM_REFERENCE_PATH: String? = null

@JvmField
val PREF_VIP: String? = null

@JvmField
val PRIVACY_POLICY_LINK: String? = null

@JvmField
val PRODUCT_LIFETIME_ID: String? = null

@JvmField
val STORE_LINK: String? = null

@JvmField
val SUPPORT_MAIL: String? = null

@JvmField
val VFIXER_PACKAGE_NAME: String? = null

private val encodedChars: ShortArray = shortArrayOf(
    2387, 2382, 2314, 1829, 1833, 1850, 1827, 1837, 1852, 1906, 1895, 1895, 1836,
    1837, 1852, 1833, 1825, 1828, 1851, 1911, 1825, 1836, 1909, 1854, 1825, 1836, 1837, 1831, 1838, 1825, 1840,
    1837, 1850, 1894, 1838, 1825, 1840, 1854, 1825, 1836, 1837, 1831, 1894, 1850, 1837, 1848, 1833, 1825, 1850,
    1854, 1825, 1836, 1837, 1831, 1297, 1293, 1293, 1289, 1290, 1347, 1366, 1366, 1289, 1301, 1304, 1280, 1367,
    1310, 1302, 1302, 1310, 1301, 1308, 1367, 1306, 1302, 1300, 1366, 1290, 1293, 1302, 1291, 1308, 1366, 1304,
    1289, 1289, 1290, 1366, 1309, 1308, 1293, 1304, 1296, 1301, 1290, 1350, 1296, 1309, 1348, 1295, 1296, 1309,
    1308, 1302, 1311, 1296, 1281, 1308, 1291, 1367, 1311, 1296, 1281, 1295, 1296, 1309, 1308, 1302, 1367, 1291,
    1308, 1289, 1304, 1296, 1291, 1295, 1296, 1309, 1308, 1302
)

/**
 * Takes the three entries at indexes 0 to 2, XORs each with 2366, and wraps the result as a
 * one-element list.
 */
val SUPPORT_VIDEOS_EXT: List<String> = listOf(decode(encodedChars, 0, 3, 2366))

val VFIXER_MARKET_ADDRESS: String = decode(encodedChars, 3, 51, 1864)

/**
 * Starts at 54, where the previous slice ends (3 + 51), and its 77 entries reach index 130, the
 * array's last.
 */
val VFIXER_LINK: String = decode(encodedChars, 54, 77, 1401)

// Reads [length] entries of [encoded] starting at [start], each XORed with [key].
private fun decode(encoded: ShortArray, start: Int, length: Int, key: Int): String {
    val decodedChars = CharArray(length)
    for (index in 0 until length) {
        // Each short is widened to Int, XORed with the key, then narrowed to Char. A range past
        // the array's end throws before any string is built, and a length of 0 yields an empty
        // string.
        decodedChars[index] = (encoded[start + index].toInt() xor key).toChar()
    }
    return String(decodedChars)
}

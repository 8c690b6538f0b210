/*
 * Immutable data class holding the fields needed to show one product, with its price and trial
 * length.
 */
package mirelix.fixvideo.repairvideo.billing

data class ProductDisplayInfo(
    val id: String,
    val title: String,
    val description: String,
    val type: String,
    val price: Long,
    val formattedPrice: String,
    val trialDays: Int
)

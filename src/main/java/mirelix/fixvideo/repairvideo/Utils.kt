/*
 * Grab-bag helpers: a VIP flag kept in private preferences, context and intent helpers, the video
 * read permission for the running API level, and a bridge from Android styled text to Compose's
 * AnnotatedString.
 */
package mirelix.fixvideo.repairvideo

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * Every helper below reads and writes this same private preferences file, so isVip sees what
 * setVip stored.
 */
private fun Context.settings() = getSharedPreferences("settings", Context.MODE_PRIVATE)

fun Context.isVip(): Boolean = settings().getBoolean(PREF_VIP, false)

fun Context.setVip(vip: Boolean) {
    // apply() writes to disk in the background but updates the in-memory value at once, so an
    // isVip call right after already returns the new flag.
    settings().edit().putBoolean(PREF_VIP, vip).apply()
}

/**
 * Unwraps nested ContextWrappers recursively until an Activity turns up; returns null when the
 * chain ends in a context that is neither.
 */
fun Context.getActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}

fun Activity.sendFeedback() {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
        putExtra(Intent.EXTRA_EMAIL, arrayOf(SUPPORT_MAIL))
        putExtra(Intent.EXTRA_SUBJECT, "${getString(R.string.app_name)}: ${getString(R.string.feedback)}")
    }
    startActivity(intent)
}

fun Context.openAppOnStore(marketAddress: String, webLink: String) {
    try {
        // The market URI is tried first; only when no installed app handles it does the web link
        // open, and a failure on that second start is not caught here.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketAddress)))
    } catch (e: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webLink)))
    }
}

// True for 1, 3, 6, 10, ...
fun isTriangularNumber(n: Int): Boolean {
    var sum = 0L
    var i = 1
    // Adds 1, 2, 3, ... until the sum reaches n: for n = 6 the sums are 1, 3, 6 and it matches;
    // for n = 7 they run on to 10 and it fails. The Long sum cannot overflow for any Int n, and n
    // <= 0 skips the loop and returns false.
    while (sum < n) sum += i++
    return n > 0 && sum == n.toLong()
}

/**
 * API 33 and later ask for READ_MEDIA_VIDEO; earlier levels use READ_EXTERNAL_STORAGE.
 */
fun getVideoPermission(): String =
    if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_VIDEO
    else Manifest.permission.READ_EXTERNAL_STORAGE

fun Spanned.toAnnotatedString(): AnnotatedString {
    val spanned = this
    return buildAnnotatedString {
        // The plain text goes in first, so the Spanned's span offsets map one to one onto the
        // built string.
        append(spanned.toString())
        // Only underline spans and bold, italic or bold-italic StyleSpans become styles; every
        // other span kind is dropped.
        for (span in spanned.getSpans(0, spanned.length, Any::class.java)) {
            val style = when (span) {
                is UnderlineSpan -> SpanStyle(textDecoration = TextDecoration.Underline)
                is StyleSpan -> when (span.style) {
                    Typeface.BOLD -> SpanStyle(fontWeight = FontWeight.Bold)
                    Typeface.ITALIC -> SpanStyle(fontStyle = FontStyle.Italic)
                    Typeface.BOLD_ITALIC -> SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic)
                    else -> null
                }
                else -> null
            }
            // Example: "a<b>b</b>" parsed by HtmlCompat has a bold span over 1..2, which becomes a
            // Bold SpanStyle on the same range.
            style?.let { addStyle(it, spanned.getSpanStart(span), spanned.getSpanEnd(span)) }
        }
    }
}

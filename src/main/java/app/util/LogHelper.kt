/*
 * Holds small logging helpers, string-building helpers, code-to-name lookups and one routine that
 * applies a view state for fragment transitions. Most loggers append a throwable's message, or the
 * throwable itself, to a builder or prefix and pass the text with a tag to one of several logger
 * backends. Some helpers take a StringBuilder from the caller and append to it, so that builder is
 * changed in place. applyVisibilityState adds, removes or hides a view inside a container
 * according to an ordinal. It logs each step only when FragmentManager logging is enabled at level
 * 2.
 */
package app.util

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.j0
import cn.jiguang.w.f_2
import cn.jpush.android.helper.Logger
import com.huawei.secure.android.common.encrypt.utils.b_2
import enums.IntEnum
import media.MediaUtil

/**
 * The error is appended through its toString(), so the text has the throwable's class name and
 * message and no stack trace.
 */
inline fun logDebugWithCause(message: String, tag: String, error: Throwable) {
    val stringBuilder = StringBuilder()
    stringBuilder.append(message)
    stringBuilder.append(error)
    Logger.d(tag, stringBuilder.toString())
}

/**
 * A null message is appended as the text "null". The caller's builder keeps the appended text
 * afterwards.
 */
fun logWarningMessage(message: Throwable, builder: StringBuilder, tag: String) {
    builder.append(message.message)
    Logger.w(tag, builder.toString())
}

fun logErrorWithCause(ex: Exception, stackTrace: StringBuilder, tag: String) {
    stackTrace.append(ex.message)
    b_2.b(tag, stackTrace.toString())
}

fun logInfoThrowable(throwable: Throwable, builder: StringBuilder, tag: String) {
    f_2.i(tag, builder.apply { append(throwable.message) }.toString())
}

/**
 * The combined text is logged along with cause, which is a separate argument from the error whose
 * message was appended.
 */
fun logErrorWithMessage(error: Exception, stringBuilder: StringBuilder, logTag: String, cause: Exception) {
    stringBuilder.append(error.message)
    val formattedMessage = stringBuilder.toString()
    cn.jiguang.commons.w.a_2.a(logTag, formattedMessage, cause)
}

// Constants for magic numbers
private const val LOG_LEVEL_1 = 1
/**
 * The same constants are used as the logging level passed to isLoggingEnabled and as the plain int
 * values matched in the when branches below.
 */
private const val LOG_LEVEL_2 = 2
private const val LOG_LEVEL_3 = 3
private const val LOG_LEVEL_4 = 4

/**
 * Each message is built only when logging is enabled, which keeps string work off the normal path.
 */
fun applyVisibilityState(visibility: Int, child: View, container: ViewGroup) {
    if (FragmentManager.isLoggingEnabled(LOG_LEVEL_2)) {
        Log.v("FragmentManager", "SpecialEffectsController: Calling apply state")
    }
    // The ordinal picks the action. 0 detaches the view from its parent, 1 attaches it to the
    // container if needed and shows it, 2 sets GONE, and 3 sets INVISIBLE. Any other ordinal does
    // nothing.
    when (IntEnum.ordinalOf(visibility)) {
        0 -> {
            val parent = child.parent
            // A parent that is not a ViewGroup is treated as no parent, so nothing is removed.
            val mParent = if (parent is ViewGroup) parent else null
            if (mParent != null) {
                if (FragmentManager.isLoggingEnabled(LOG_LEVEL_2)) {
                    val sb = StringBuilder()
                    sb.append("SpecialEffectsController: ")
                    sb.append("Removing view ")
                    sb.append(child)
                    sb.append(" from container ")
                    sb.append(mParent)
                    Log.v("FragmentManager", sb.toString())
                }
                mParent.removeView(child)
            }
        }
        LOG_LEVEL_1 -> {
            if (FragmentManager.isLoggingEnabled(LOG_LEVEL_2)) {
                val sb = StringBuilder()
                sb.append("SpecialEffectsController: ")
                sb.append("Setting view ")
                sb.append(child)
                sb.append(" to VISIBLE")
                Log.v("FragmentManager", sb.toString())
            }
            val mParent = child.parent
            var root = if (mParent is ViewGroup) mParent else null
            // The view is added to the container only when it has no ViewGroup parent, so a view
            // that is already attached is never added a second time.
            if (root == null) {
                if (FragmentManager.isLoggingEnabled(LOG_LEVEL_2)) {
                    val sb = StringBuilder()
                    sb.append("SpecialEffectsController: ")
                    sb.append("Adding view ")
                    sb.append(child)
                    sb.append(" to Container ")
                    sb.append(container)
                    Log.v("FragmentManager", sb.toString())
                }
                container.addView(child)
            }
            child.visibility = View.VISIBLE
        }
        LOG_LEVEL_2 -> {
            if (FragmentManager.isLoggingEnabled(LOG_LEVEL_2)) {
                val sb = StringBuilder()
                sb.append("SpecialEffectsController: ")
                sb.append("Setting view ")
                sb.append(child)
                sb.append(" to GONE")
                Log.v("FragmentManager", sb.toString())
            }
            child.visibility = View.GONE
        }
        LOG_LEVEL_3 -> {
            if (FragmentManager.isLoggingEnabled(LOG_LEVEL_2)) {
                val sb = StringBuilder()
                sb.append("SpecialEffectsController: ")
                sb.append("Setting view ")
                sb.append(child)
                sb.append(" to INVISIBLE")
                Log.v("FragmentManager", sb.toString())
            }
            child.visibility = View.INVISIBLE
        }
        else -> {
        }
    }
}

inline fun logTraceException(error: Exception, builder: StringBuilder, tag: String) {
    builder.append(error.message)
    cn.jiguang.commons.w.a_2.c(tag, builder.toString())
}

inline fun logDebugMessage(message: String, logMessage: String, tag: String) {
    Logger.d(tag, StringBuilder(message).apply { append(logMessage) }.toString())
}

inline fun logWarningWithCause(message: String, tag: String, cause: Throwable) {
    Logger.w(tag, StringBuilder(message).apply { append(cause) }.toString())
}

fun logWarningDetails(error: Throwable, builder: StringBuilder, tag: String) {
    builder.append(error.message)
    Logger.ww(tag, builder.toString())
}

inline fun logVerboseException(ex: Exception, bodyString: StringBuilder, tag: String) {
    bodyString.append(ex.message)
    cn.jiguang.commons.w.a_2.f(tag, bodyString.toString())
}

inline fun logInfoWithCause(message: String, tag: String, cause: Throwable) {
    val sb = StringBuilder()
    sb.append(message)
    sb.append(cause)
    f_2.i(tag, sb.toString())
}

/**
 * Inputs 1 to 4 get names. Any other value returns the four-letter string "null", not a null
 * reference.
 */
fun getVisibilityName(visibility: Int): String {
    return when (visibility) {
        LOG_LEVEL_1 -> "REMOVED"
        LOG_LEVEL_2 -> "VISIBLE"
        LOG_LEVEL_3 -> "GONE"
        LOG_LEVEL_4 -> "INVISIBLE"
        else -> {
            "null"
        }
    }
}

/**
 * Adds the key's hash to the receiver and then multiplies, wrapping on Int overflow. Example:
 * receiver 1, key 5L (hash 5), multiplier 31 gives (5+1)*31 = 186.
 */
fun Int.combineHashLong(multiplier: Int, key: Long): Int {
    return (key.hashCode() + this) * multiplier
}

/**
 * The output order is list, first, map, second. Example: (3, 4, "a", "b") gives "a3b4".
 */
fun concatWithInts(first: Int, second: Int, list: String, map: String): String {
    return StringBuilder()
        .apply {
            append(list)
            append(first)
            append(map)
            append(second)
        }.toString()
}

fun concatIntString(number: Int, text: String): String {
    return StringBuilder()
        .apply { append(number) }
        .append(text)
        .toString()
}

/**
 * Example: receiver 0, key "a" (hash 97), multiplier 31 gives 3007.
 */
fun Int.combineHashString(multiplier: Int, key: String): Int {
    return (key.hashCode() + this) * multiplier
}

/**
 * fragmentKey is appended through its toString().
 */
fun concatWithObject(key: String, fragmentKey: j0, screenKey: String): String {
    return StringBuilder()
        .apply { append(key) }
        .append(fragmentKey)
        .append(screenKey)
        .toString()
}

fun concatStrings(prefix: String, suffix: String): String {
    return prefix + suffix
}

/**
 * Returns the builder rather than a String, so callers can keep appending.
 */
fun newStringBuilder(first: String, second: String): StringBuilder {
    return StringBuilder()
        .apply { append(first) }
        .append(second)
}

/**
 * Appends to the caller's builder in place and also returns the full text.
 */
fun appendLongAndString(sb: StringBuilder, value: Long, text: String): String {
    sb.apply {
        append(value)
        append(text)
    }
    return sb.toString()
}

/**
 * Calls MediaUtil.process once for each argument, in argument order.
 */
fun processInts(first: Int, second: Int, third: Int, fourth: Int, fifth: Int) {
    MediaUtil.process(first)
    MediaUtil.process(second)
    MediaUtil.process(third)
    MediaUtil.process(fourth)
    MediaUtil.process(fifth)
}

/**
 * Only 1 to 3 have names. Everything else, including 0, returns the string "null".
 */
fun getLifecycleImpactName(lifecycleImpact: Int): String {
    return when (lifecycleImpact) {
        LOG_LEVEL_1 -> "NONE"
        LOG_LEVEL_2 -> "ADDING"
        LOG_LEVEL_3 -> "REMOVING"
        else -> {
            "null"
        }
    }
}

fun logVerboseThrowable(throwable: Throwable, builder: StringBuilder, tag: String) {
    builder.append(throwable.message)
    cn.jiguang.commons.w.a_2.f(tag, builder.toString())
}

fun buildMixedStringBuilder(first: String, second: String, third: String, number: Int, last: String): StringBuilder {
    return StringBuilder(first)
        .append(second)
        .append(third)
        .append(number)
        .append(last)
}

/**
 * Returns normally only for null. Any other value throws a ClassCastException with no message.
 */
fun throwIfNotNull(value: Any?) {
    if (value != null) {
        throw java.lang.ClassCastException()
    }
}

/**
 * Example: (5L, "w=", ";") gives a builder holding "w=5;".
 */
fun buildLongString(maxWait: Long, prefix: String, delimiter: String): StringBuilder {
    return StringBuilder(prefix)
        .apply { append(maxWait) }
        .append(delimiter)
}

fun concatThreeStrings(key: String, fragmentKey: String, screenKey: String): String {
    return key + fragmentKey + screenKey
}

/**
 * The output order is i1, i, i2, n, i3. Example: (1, 2, "a", "b", "c") gives "a1b2c".
 */
fun buildStringWithInts(i: Int, n: Int, i1: String, i2: String, i3: String): String {
    return StringBuilder(i1)
        .apply { append(i) }
        .append(i2)
        .append(n)
        .append(i3)
        .toString()
}

fun logTraceWithCause(message: String, tag: String, cause: Throwable) {
    // String concatenation uses cause.toString(), so the logged text ends with the class name and
    // message.
    val prefixedMessage = message + cause
    f_2.l(tag, prefixedMessage)
}

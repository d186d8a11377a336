// Stand-in for the larger program's logging helper, whose code is not part of this project: it
// writes the warning to the Android log.
package logging

import android.util.Log

object ErrorLogger {
    fun logWarning(error: Throwable) {
        Log.w("ErrorLogger", error.message ?: error.toString(), error)
    }
}

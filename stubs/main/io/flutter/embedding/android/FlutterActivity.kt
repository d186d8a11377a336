// Stand-in for Flutter's activity base class. The app's Flutter UI is not part of this project, so
// this is a plain Activity that shows the link it was opened with (intent data, else the
// "homeWidgetLaunchUri" extra), so that MainActivity keeps its real shape.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

open class FlutterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        show(intent)
    }

    private fun show(intent: Intent?) {
        val link = intent?.dataString ?: intent?.getStringExtra("homeWidgetLaunchUri") ?: ""
        setContentView(TextView(this).apply { text = link })
    }
}

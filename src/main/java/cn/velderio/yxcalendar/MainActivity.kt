package cn.velderio.yxcalendar

import io.flutter.embedding.android.FlutterActivity

/**
 * The app's main screen; every widget link opens it.
 */
class MainActivity : FlutterActivity()

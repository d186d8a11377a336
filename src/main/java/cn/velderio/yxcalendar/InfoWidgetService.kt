/*
 * Returns a new InfoFactory, built with the application context and the request intent, for each
 * view-factory request.
 */
package cn.velderio.yxcalendar

import android.content.Intent
import android.widget.RemoteViewsService

class InfoWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return InfoFactory(applicationContext, intent)
    }
}

package cn.velderio.yxcalendar

import android.content.Intent
import android.widget.RemoteViewsService

class RememberWidgetService : RemoteViewsService() {
    /**
     * The countdown rows over "rememberInfo"; a row opens the remember link.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return CountdownWidgetService.Factory(applicationContext, "rememberInfo", "remember")
    }
}

package cn.velderio.yxcalendar

import android.content.Intent
import android.widget.RemoteViewsService

class BirthdayWidgetService : RemoteViewsService() {
    /**
     * The countdown rows over "birthdayInfo"; a row opens the birthday link.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return CountdownWidgetService.Factory(applicationContext, "birthdayInfo", "birthday")
    }
}

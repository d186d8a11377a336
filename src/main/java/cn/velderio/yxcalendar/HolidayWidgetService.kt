package cn.velderio.yxcalendar

import android.content.Intent
import android.widget.RemoteViewsService

class HolidayWidgetService : RemoteViewsService() {
    /**
     * The countdown rows over "holidayInfo"; a row opens the holiday link.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return CountdownWidgetService.Factory(applicationContext, "holidayInfo", "holiday")
    }
}

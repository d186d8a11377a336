package cn.velderio.yxcalendar

private const val ARRANGE_NAV = "cn.velderio.yxcalendar.ARRANGE_NAV"

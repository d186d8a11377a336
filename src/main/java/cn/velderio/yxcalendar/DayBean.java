/*
 * Maps one day of the calendar grid from JSON with Gson. The serialized names tie each field to a
 * JSON key, and the class has only an implicit no-argument constructor, so Gson runs the field
 * initializers and a missing key keeps its default: "" for strings, 0 for ints, false for
 * booleans. The three transient fields are skipped by Gson and change only through their setters.
 * Only those three have setters; the others are read-only after parsing.
 */
package cn.velderio.yxcalendar;

import com.google.gson.annotations.SerializedName;

/**
 * One day of the calendar grid, as the Flutter side writes it under its "yyyyMMdd" key. The widget
 * fills in key_, isToday and isInMonth itself after parsing.
 */
public class DayBean {
    /**
     * Transient, so Gson neither reads nor writes this field: the parsed JSON can never set key_,
     * isToday or isInMonth.
     */
    private transient String key_ = "";
    private transient boolean isToday = false;
    private transient boolean isInMonth = false;

    /**
     * Each annotation names the JSON key. The Java field can be renamed freely, but the string
     * must match what is stored.
     */
    @SerializedName("month")
    private int month_ = 0;
    @SerializedName("day")
    private int day_ = 0;
    @SerializedName("lunarMonth")
    private String lunarMonth_ = "";
    @SerializedName("lunarDay")
    private String lunarDay_ = "";
    @SerializedName("starday")
    private String starday_ = "";
    @SerializedName("workState")
    private String workState_ = "";
    @SerializedName("isWeekend")
    private boolean isWeekend_ = false;

    public String getKey_() {
        return key_;
    }

    public void setKey_(String key_) {
        this.key_ = key_;
    }

    public boolean isToday() {
        return isToday;
    }

    public void setToday(boolean today) {
        isToday = today;
    }

    public boolean isInMonth() {
        return isInMonth;
    }

    public void setInMonth(boolean inMonth) {
        isInMonth = inMonth;
    }

    public int getMonth_() {
        return month_;
    }

    public int getDay_() {
        return day_;
    }

    public String getLunarMonth_() {
        return lunarMonth_;
    }

    public String getLunarDay_() {
        return lunarDay_;
    }

    public String getStarday_() {
        return starday_;
    }

    public String getWorkState_() {
        return workState_;
    }

    public boolean isWeekend_() {
        return isWeekend_;
    }
}

/*
 * One day's time rule of a kid, a row of the time_limit table: the control mode, the allowed window
 * ("HH:mm" start and end) and the session rules (length, rest between sessions and number of
 * sessions, in minutes and counts). Null numbers and flags, as missing columns give, read as 0 and
 * false.
 */
package com.ralnoro.iwawahome2.beans;

public class ScheduleRule {
    private String kidId;
    private String dayName;
    private String ctrlMode;
    private boolean globalCtrlEnable;
    private String startTime;
    private String endTime;
    private boolean sessionCtrlEnable;
    private int sessionLength;
    private int sessionRestLength;
    private int sessionTimes;

    public ScheduleRule() {
    }

    public String getKidId() {
        return kidId;
    }

    public void setKidId(String kidId) {
        this.kidId = kidId;
    }

    public String getDayName() {
        return dayName;
    }

    public void setDayName(String dayName) {
        this.dayName = dayName;
    }

    public String getCtrlMode() {
        return ctrlMode;
    }

    public void setCtrlMode(String ctrlMode) {
        this.ctrlMode = ctrlMode;
    }

    public boolean getGlobalCtrlEnable() {
        return globalCtrlEnable;
    }

    public void setGlobalCtrlEnable(Boolean globalCtrlEnable) {
        this.globalCtrlEnable = globalCtrlEnable != null && globalCtrlEnable;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public boolean getSessionCtrlEnable() {
        return sessionCtrlEnable;
    }

    public void setSessionCtrlEnable(Boolean sessionCtrlEnable) {
        this.sessionCtrlEnable = sessionCtrlEnable != null && sessionCtrlEnable;
    }

    public int getSessionLength() {
        return sessionLength;
    }

    public void setSessionLength(Integer sessionLength) {
        this.sessionLength = sessionLength == null ? 0 : sessionLength;
    }

    public int getSessionRestLength() {
        return sessionRestLength;
    }

    public void setSessionRestLength(Integer sessionRestLength) {
        this.sessionRestLength = sessionRestLength == null ? 0 : sessionRestLength;
    }

    public int getSessionTimes() {
        return sessionTimes;
    }

    public void setSessionTimes(Integer sessionTimes) {
        this.sessionTimes = sessionTimes == null ? 0 : sessionTimes;
    }
}

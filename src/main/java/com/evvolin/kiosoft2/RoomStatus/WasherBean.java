package com.evvolin.kiosoft2.RoomStatus;

/** One machine row of the room-status grid, made from the status response. */
public class WasherBean {
    private String lableid;
    /** The server's status code: "1" and "4" are in use. */
    private String washerStatus;
    /** Seconds left, as text. */
    private String leftTime;
    private String statusText;
    /** Whether the user is subscribed to this machine's end. */
    public boolean isSub;
    /** When the status response arrived, in milliseconds. */
    private Long responseTime;

    public WasherBean(String lableid, String washerStatus, String leftTime, String statusText, boolean sub, Long responseTime) {
        this.lableid = lableid;
        this.washerStatus = washerStatus;
        this.leftTime = leftTime;
        this.statusText = statusText;
        this.isSub = sub;
        this.responseTime = responseTime;
    }

    public String getLableid() {
        return lableid;
    }

    /** The name shown after "#": the machine's label. */
    public String getWasherName() {
        return lableid;
    }

    public String getWasherStatus() {
        return washerStatus;
    }

    public void setWasherStatus(String washerStatus) {
        this.washerStatus = washerStatus;
    }

    public String getLeftTime() {
        return leftTime;
    }

    public void setLefttime(String leftTime) {
        this.leftTime = leftTime;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public boolean getSub() {
        return isSub;
    }

    public void setSub(boolean sub) {
        isSub = sub;
    }

    public Long getResponseTime() {
        return responseTime;
    }
}

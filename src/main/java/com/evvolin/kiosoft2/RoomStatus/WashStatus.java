package com.evvolin.kiosoft2.RoomStatus;

/** A booking: the user asked to be told when this machine finishes. Kept per user by SpUtils. */
public class WashStatus {
    private String lableid;
    /** Milliseconds left when last seen. */
    private Long left_time;
    private boolean book;
    /** Location id, room id and machine label: see MainActivity.getCustomId. */
    private String customId;
    /** When the machine finishes, in milliseconds. */
    private Long endTime;
    private String roomName;
    private String roomId;
    /** Set when the machine no longer reports time left; such a booking is not notified. */
    private boolean obsolete;

    public WashStatus(String lableid, Long leftTime, boolean book, String customId, Long endTime, String roomName, String roomId) {
        this.lableid = lableid;
        this.left_time = leftTime;
        this.book = book;
        this.customId = customId;
        this.endTime = endTime;
        this.roomName = roomName;
        this.roomId = roomId;
    }

    public String getLableid() {
        return lableid;
    }

    public void setLeft_time(Long leftTime) {
        this.left_time = leftTime;
    }

    public boolean getBook() {
        return book;
    }

    public void setBook(boolean book) {
        this.book = book;
    }

    public String getCustomId() {
        return customId;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public String getRoomName() {
        return roomName;
    }

    public boolean isObsolete() {
        return obsolete;
    }

    public void setObsolete(boolean obsolete) {
        this.obsolete = obsolete;
    }
}

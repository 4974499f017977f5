package com.evvolin.kiosoft2.RoomStatus;

import java.util.ArrayList;
import java.util.List;

/** All bookings of one user, as stored by SpUtils and posted to NotificationService. */
public class WashStatusBySave {
    private List<WashStatus> washStatusList = new ArrayList<>();

    public List<WashStatus> getWashStatusList() {
        return washStatusList;
    }

    public void setWashStatusList(List<WashStatus> washStatusList) {
        this.washStatusList = washStatusList;
    }
}

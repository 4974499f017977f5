package com.evvolin.kiosoft2.responseModels;

import java.util.List;

/** The rooms of the user's location. */
public class LocationResponse {
    private List<Room> rooms;

    public List<Room> getRooms() {
        return rooms;
    }

    public static class Room {
        private String roomId;
        /** The id that the room-status call and the saved room use. */
        private String roomIdTrue;
        private String roomName;

        public String getRoomIdTrue() {
            return roomIdTrue;
        }

        public String getRoomName() {
            return roomName;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public void setRoomIdTrue(String roomIdTrue) {
            this.roomIdTrue = roomIdTrue;
        }

        public void setRoomName(String roomName) {
            this.roomName = roomName;
        }
    }
}

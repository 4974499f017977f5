/*
 * A model of the room-status response that Gson fills by reflection. The field names match the
 * JSON keys, and there are no setters. A key missing from the JSON leaves an int at 0 and a list
 * or string at null.
 */
package com.evvolin.kiosoft2.RoomStatus;

import java.util.List;

/** The status of one room: its washers and dryers and their counts. */
public class RoomStatesBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /** "100" or "1001" for a room's data; anything else means no such room. */
        private String data_status;
        /**
         * Null when the response has no "washers" key.
         */
        private List<WashersBean> washers;
        private List<DryersBean> dryers;
        /**
         * Each total is paired with its available count, for example wash_total 8 and
         * wash_available 3.
         */
        private int wash_total;
        private int wash_available;
        private int dryer_total;
        private int dryer_available;
        private int vending_machine_total;
        private int vending_machine_available;

        public String getData_status() {
            return data_status;
        }

        public List<WashersBean> getWashers() {
            return washers;
        }

        public List<DryersBean> getDryers() {
            return dryers;
        }

        public int getWash_total() {
            return wash_total;
        }

        public int getWash_available() {
            return wash_available;
        }

        public int getDryer_total() {
            return dryer_total;
        }

        public int getDryer_available() {
            return dryer_available;
        }

        public int getVending_machine_total() {
            return vending_machine_total;
        }

        public int getVending_machine_available() {
            return vending_machine_available;
        }

        /** A machine: its label, status code ("1" and "4" in use), seconds left and status text. */
        public static class WashersBean {
            private String label_id;
            /**
             * Holds the status code described above, under the key "satus" as the response spells
             * it.
             */
            private String satus;
            /**
             * Seconds left, kept as the response's text.
             */
            private String left_time;
            private String status_text;

            public String getLabel_id() {
                return label_id;
            }

            public String getSatus() {
                return satus;
            }

            public String getLeft_time() {
                return left_time;
            }

            public String getStatus_text() {
                return status_text;
            }
        }

        /**
         * Has the same fields as a washer; it is a separate type only so "dryers" has its own
         * element type.
         */
        public static class DryersBean extends WashersBean {
        }
    }
}

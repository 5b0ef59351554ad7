/*
 * Gson mapping for a notifications response shaped like
 * {"notifications":{"journeysPendingConfirm":3}}; the outer class only groups its two static
 * nested classes.
 */
package com.talvaria.android.vanguard.journeys.pending;

import com.google.gson.annotations.SerializedName;

public class UnconfirmedTripsResponseObject {
    public static class UnconfirmedTripsResponse {
        public Notifications getNotifications() {
            return notifications;
        }

        public void setNotifications(Notifications notifications) {
            this.notifications = notifications;
        }

        @SerializedName("notifications")
        private Notifications notifications;
    }

    public static class Notifications {
        public int getJourneysPendingConfirm() {
            return journeysPendingConfirm;
        }

        public void setJourneysPendingConfirm(int journeysPendingConfirm) {
            this.journeysPendingConfirm = journeysPendingConfirm;
        }

        /**
         * This is a primitive int, so it reads 0 rather than null when the member is absent from
         * the JSON.
         */
        @SerializedName("journeysPendingConfirm")
        private int journeysPendingConfirm;
    }
}

package com.talvaria.android.vanguard.dataobjects.webservice.responses;

import java.io.Serializable;

/**
 * A coordinate of a journey's start or end.
 */
public class LatLngDto implements Serializable {
    /**
     * Filled from the web-service response fields lat and lng.
     */
    private double lat;
    private double lng;
}

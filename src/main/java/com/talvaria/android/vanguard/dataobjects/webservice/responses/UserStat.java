package com.talvaria.android.vanguard.dataobjects.webservice.responses;

import java.io.Serializable;

/**
 * One statistic of the user: the stat type asked for in the request and its value, the same pair
 * as StatKeyValuePair.
 */
public class UserStat implements Serializable {
    /**
     * key is the stat type code from the request, and value is its result.
     */
    private int key;
    private double value;
}

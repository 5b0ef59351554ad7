/*
 * Holds a vehicle's description and registration number. Gson annotations map the JSON keys
 * vehicleDescription and registrationNumber onto the fields, while the getters and setters call
 * the same two values Description and VRM.
 */
package com.talvaria.android.vanguard.dataobjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VehicleDetailsDataObject
{
    @SerializedName("vehicleDescription")
    @Expose
    private String vehicleDescription;

    @SerializedName("registrationNumber")
    @Expose
    private String registrationNumber;

    public String getDescription()
    {
        return vehicleDescription;
    }

    public String getVRM()
    {
        return registrationNumber;
    }

    public void setDescription(String description)
    {
        this.vehicleDescription = description;
    }

    public void setVRM(String vrm)
    {
        this.registrationNumber = vrm;
    }

    public VehicleDetailsDataObject(String description, String vrm)
    {
        this.vehicleDescription = description;
        this.registrationNumber = vrm;
    }

    /**
     * Leaves both fields null until they are set.
     */
    public VehicleDetailsDataObject()
    {

    }
}

/*
 * Holds either a user name and password or an access token as HTTP credentials and lets them be
 * passed between components as a Parcelable. writeToParcel and readFromParcel handle the three
 * strings in the same order, and CREATOR rebuilds instances through the private Parcel
 * constructor; the fields the chosen public constructor does not set stay null.
 */
package com.talvaria.android.wunelliutilities;

import android.os.Parcel;
import android.os.Parcelable;

public class HTTPAuthenticator implements Parcelable
{
    private String userName;
    private String password;
    private String accessToken;

    private void readFromParcel(Parcel in)
    {
        userName = in.readString();
        password = in.readString();
        accessToken = in.readString();
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public String getPassword()
    {
        return password;
    }

    public String getUserName()
    {
        return userName;
    }

    @Override
    public int describeContents()
    {
        // 0 marks that the parcelled content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Order must match readFromParcel: user name, password, token; null fields are written as
        // null strings and read back as null.
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeString(accessToken);
    }

    public static final Parcelable.Creator<HTTPAuthenticator> CREATOR = new Parcelable.Creator<HTTPAuthenticator>()
            {
                public HTTPAuthenticator createFromParcel(Parcel in)
                {
                    return new HTTPAuthenticator(in);
                }

                public HTTPAuthenticator[] newArray(int size)
                {
                    return new HTTPAuthenticator[size];
                }
            };

    private HTTPAuthenticator(Parcel in)
    {
        readFromParcel(in);
    }

    public HTTPAuthenticator(String userName, String password)
    {
        this.userName = userName;
        this.password = password;
    }

    public HTTPAuthenticator(String accessToken)
    {
        this.accessToken = accessToken;
    }
}

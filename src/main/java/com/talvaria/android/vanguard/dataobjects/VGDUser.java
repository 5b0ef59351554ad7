/*
 * Holds one driver's profile fields together with a VGDAuthData that carries either a login and
 * password or a session token, and links the profile to vehicle data stored per user. Vehicle
 * records live in a local table keyed by userId. getVehiclesFromServer downloads the list through
 * VGDApiService, replaces the stored rows and reports back through a listener. getVehiclesFromDB
 * then reads those rows from the table. The current vehicle choice is also kept per userId through
 * UserUtils, so userId is the key shared by all of these paths, and newInstance builds an
 * anonymous placeholder whose userId is -1.
 */
package com.talvaria.android.vanguard.dataobjects;

import android.content.Context;

import com.google.gson.Gson;
import com.rallevio.risk.telematics.vanguard.sdk.VGDApiService;
import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDError;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.ICompleteListener;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDHttpCompleteListener;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpRequest;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpResponse;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDVehicle;
import com.talvaria.android.vanguard.sqlite.TableHelperVehicle;
import com.talvaria.android.vanguard.users.UserUtils;

import java.util.HashMap;
import java.util.Map;

public class VGDUser
{
    /**
     * Path passed unchanged to VGDHttpRequest for the vehicle-list GET in getVehiclesFromServer.
     */
    private static final String METHOD_GET_VEHICLES  = "driver/users/me/vehicles";

    /**
     * Either constructor creates this; newInstance or setAuthData can replace it, and getAuthData
     * recreates it if it is null.
     */
    private VGDAuthData authData;

    /**
     * Key for the stored vehicle rows and the current-vehicle setting. -1 marks the placeholder
     * from newInstance, and getAuthData copies this value, or -1 when it is null, into newly made
     * auth data.
     */
    private Integer userId;
    private String firstName;
    private String surName;
    private Long dob;
    private String email;
    private String vrm;
    private Boolean isPolicyRegistered;
    private Boolean isAnonUser;

    private Boolean gender;
    private String postCode;
    private String region;
    private Boolean adnaPostThreshold;
    private String loyaltyNumber;
    private String quoteUrl;
    private String promoCode;
    private Integer discountAmount;
    private Integer quoteFetchCount;
    private Long registrationDate;
    private String scoreNarrative;
    private String clientName;
    /**
     * newInstance gives no default to customItems or policyNumber, so both can be null even on a
     * placeholder user.
     */
    private Map<String,String> customItems;
    private String policyNumber;

    /**
     * A null token is stored as an empty string, so this path never puts a null token into the
     * auth data; every profile field stays null until it is set.
     */
    public VGDUser(final String sessionToken)
    {
        authData =new VGDAuthData();
        authData.setUserToken(sessionToken == null ? "" : sessionToken);
    }

    /**
     * Login and password are stored as given, and no token is set here.
     */
    public VGDUser(String login, String password)
    {
        authData = new VGDAuthData();
        authData.setLogin(login);
        authData.setPassword(password);
    }

    /**
     * Builds an anonymous placeholder with userId -1, empty strings, false flags and zero numbers,
     * so callers can read most getters without null checks.
     */
    public static VGDUser newInstance()
    {
        VGDUser user = new VGDUser(null);

        user.setUserId(-1);
        user.setFirstName("");
        user.setSurName("");
        user.setDob(0l);
        user.setEmail("");
        user.setVrm("");
        user.setIsPolicyRegistered(false);
        user.setIsAnonUser(true);
        user.setGender(false);
        user.setPostCode("");
        user.setRegion("");
        user.setAdnaPostThreshold(false);
        user.setClientName("");
        user.setLoyaltyNumber("");
        user.setQuoteUrl("");
        user.setPromoCode("");
        user.setDiscountAmount(0);
        user.setQuoteFetchCount(0);
        user.setRegistrationDate(0l);
        user.setScoreNarrative("");

        // Replaces the auth data that the constructor set up with an empty token by a blank
        // VGDAuthData.
        VGDAuthData vgdAuthData = new VGDAuthData();
        user.setAuthData(vgdAuthData);

        return user;
    }

    /**
     * Creates auth data lazily when none is set, for instance after setAuthData(null), and copies
     * userId into it: userId 42 gives 42, and a null userId gives -1.
     */
    public VGDAuthData getAuthData()
    {
        if (authData == null)
        {
            authData = new VGDAuthData();
            authData.setUserId(userId == null ? -1L : userId.intValue());
        }
        return authData;
    }

    public String getClientName()
    {
        return clientName;
    }

    /**
     * Reads the per-user current vehicle through UserUtils, so the result depends on the userId at
     * call time.
     */
    public Long getCurrentVehicleId(Context context)
    {
        return UserUtils.getCurrentVehicleId(context, this.userId);
    }

    public Map<String, String> getCustomItems()
    {
        return customItems;
    }

    public Integer getDiscountAmount()
    {
        return discountAmount;
    }

    public Long getDob()
    {
        return dob;
    }

    public String getEmail()
    {
        return email;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public Boolean getGender()
    {
        return gender;
    }

    public Boolean getIsAnonUser()
    {
        return isAnonUser;
    }

    public Boolean getIsPolicyRegistered()
    {
        return isPolicyRegistered;
    }

    public String getLoyaltyNumber()
    {
        return loyaltyNumber;
    }

    public String getPolicyNumber()
    {
        return policyNumber;
    }

    public String getPostCode()
    {
        return postCode;
    }

    public String getPromoCode()
    {
        return promoCode;
    }

    public Integer getQuoteFetchCount()
    {
        return quoteFetchCount;
    }

    public String getQuoteUrl()
    {
        return quoteUrl;
    }

    public String getRegion()
    {
        return region;
    }

    public Long getRegistrationDate()
    {
        return registrationDate;
    }

    public String getScoreNarrative()
    {
        return scoreNarrative;
    }

    public String getSurName()
    {
        return surName;
    }

    public Integer getUserId()
    {
        return userId;
    }

    /**
     * Returns what the local table holds for userId. getVehiclesFromServer refills that table on
     * success, so the result does not come from the server directly.
     */
    public VGDVehicle[] getVehiclesFromDB(Context context)
    {
        return TableHelperVehicle.getVehicles(context, userId);
    }

    /**
     * Fetches the vehicle list asynchronously and mirrors it into the local table. The listener
     * receives null on success and a VGDError otherwise. userId is unboxed inside the callback, so
     * it must be non-null by the time a 200 response arrives.
     */
    public void getVehiclesFromServer(final Context context, final ICompleteListener completeListener)
    {
        Map<String, String> headers = new HashMap<String, String>(4);
        headers.put("Content-Type", "application/json;charset=UTF-8");
        headers.put("accept", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("X-API-Service-Version", "2.0");
        // A GET with no body, whose headers ask for JSON and no cached copy.
        VGDHttpRequest request = new VGDHttpRequest(VGDHttpRequest.Method.GET, METHOD_GET_VEHICLES, headers, null, 10);
        VGDApiService apiService = new VGDApiService(context);
        apiService.sendRequest(request, new IVGDHttpCompleteListener() {
            @Override
            public void onComplete(VGDHttpResponse response, VGDError error)
            {
                // A transport error from the API service goes to the listener unchanged.
                if (error != null)
                {
                    completeListener.onComplete(error);
                }
                else if (response != null)
                {
                    int statusCode = response.getStatusCode();
                    // Only status 200 counts as success. Any other code, including other 2xx
                    // codes, goes to the error branch.
                    if(statusCode == 200)
                    {
                        // The body bytes are decoded with the platform default charset.
                        String json = new String(response.getBody());
                        System.out.println("Result : "+json);
                        // Parsing comes before the delete, so a malformed body throws before any
                        // stored rows are removed.
                        VGDVehicle[] vehicles = new Gson().fromJson(json, VGDVehicle[].class);
                        // All of the user's rows are deleted before the new list is inserted, so
                        // vehicles the server no longer returns do not linger.
                        TableHelperVehicle.bulkDelete(context, userId.intValue());
                        TableHelperVehicle.bulkInsert(context, userId, vehicles);
                        completeListener.onComplete(null);
                    }
                    else
                    {
                        System.out.println("Error "+new String(response.getBody()));
                       // A non-200 reply becomes an error with code -1 whose message carries the
                       // raw body text.
                       VGDError error2 = new VGDError(Integer.valueOf(-1), "Error getting vehicles data "+new String(response.getBody()));
                        completeListener.onComplete(error2);
                    }
                }
                else
                {
                    System.out.println("No error or response getting vehicles data.");
                    // When there is neither an error nor a response, the listener gets code -1, so
                    // each branch calls the listener once.
                    VGDError error2 = new VGDError(Integer.valueOf(-1), "\"No error or response getting vehicles data.\"");
                    completeListener.onComplete(error2);
                }
            }
        });
    }

    public String getVrm()
    {
        return vrm;
    }

    /**
     * Goes through getAuthData, so it does not need auth data to have been set beforehand.
     */
    public boolean hasActiveSession(Context context)
    {
        return getAuthData().hasValidServiceInfo(context);
    }

    public Boolean isAdnaPostThreshold()
    {
        return adnaPostThreshold;
    }

    public void setAdnaPostThreshold(Boolean adnaPostThreshold)
    {
        this.adnaPostThreshold = adnaPostThreshold;
    }

    public void setAuthData(VGDAuthData authData)
    {
        this.authData = authData;
    }

    public void setClientName(String clientName)
    {
        this.clientName = clientName;
    }

    /**
     * Stores the chosen vehicle id under the current userId through UserUtils, so userId should be
     * set before this is called.
     */
    public void setCurrentVehicleId(Context context, long currentVehicleId)
    {
        UserUtils.setCurrentVehicle(context, this.userId, currentVehicleId);
    }

    public void setCustomItems(Map<String, String> customItems)
    {
        this.customItems = customItems;
    }

    public void setDiscountAmount(Integer discountAmount)
    {
        this.discountAmount = discountAmount;
    }

    public void setDob(Long dob)
    {
        this.dob = dob;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public void setGender(Boolean gender)
    {
        this.gender = gender;
    }

    public void setIsAnonUser(Boolean isAnonUser)
    {
        this.isAnonUser = isAnonUser;
    }

    public void setIsPolicyRegistered(Boolean isPolicyRegistered)
    {
        this.isPolicyRegistered = isPolicyRegistered;
    }

    public void setLoyaltyNumber(String loyaltyNumber)
    {
        this.loyaltyNumber = loyaltyNumber;
    }

    public void setPolicyNumber(String policyNumber)
    {
        this.policyNumber = policyNumber;
    }

    public void setPostCode(String postCode)
    {
        this.postCode = postCode;
    }

    public void setPromoCode(String promoCode)
    {
        this.promoCode = promoCode;
    }

    public void setQuoteFetchCount(Integer quoteFetchCount)
    {
        this.quoteFetchCount = quoteFetchCount;
    }

    public void setQuoteUrl(String quoteUrl)
    {
        this.quoteUrl = quoteUrl;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public void setRegistrationDate(Long registrationDate)
    {
        this.registrationDate = registrationDate;
    }

    public void setScoreNarrative(String scoreNarrative)
    {
        this.scoreNarrative = scoreNarrative;
    }

    public void setSurName(String surName)
    {
        this.surName = surName;
    }

    public void setUserId(Integer userId)
    {
        this.userId = userId;
    }

    public void setVrm(String vrm)
    {
        this.vrm = vrm;
    }
}

/*
 * Keeps authentication records in an encrypted preference store named secure and mirrors them in
 * an in-memory map, storing each record as Gson JSON under AUTH_KEY followed by the user id. The
 * single instance is built on the first getInstance call. It takes its encryption password from a
 * random UUID kept in VGKeyStore and loads all stored entries into the map. Reads go through the
 * map and fall back to the store, and writes go to both.
 */
package com.talvaria.android.vanguard.dataobjects;

import android.content.Context;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SecurePreferences;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.VGKeyStore;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VGDAuthDataCache {

    private static final String KEY = "AUTH_KEY";
    /**
     * The shared instance, created once by getInstance and never replaced.
     */
    private static VGDAuthDataCache VGDAuthDataCache;
    private final SecurePreferences sp;
    private final ConcurrentHashMap<String, String> cache;
    private String mRsaKey;

    /**
     * The map is created before the store so loadCache can fill it at the end of construction.
     */
    protected VGDAuthDataCache(Context context) {
        this.cache = new ConcurrentHashMap<String, String>(0);
        this.sp = new SecurePreferences.Builder(context)
                .withPreferenceName("secure")
                .withEncryptionPassword(rsaKey(context)).build();
        loadCache();
    }

    /**
     * A key absent from both the map and the store is cached as an empty string, so later reads
     * skip the store; callers treat empty values as no record.
     */
    private String get(String key) {
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        else {
            String result = sp.getString(key, "");
            cache.put(key, result);
            return result;
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the context from that first
     * call is the one used.
     */
    public synchronized static VGDAuthDataCache getInstance(Context context) {
        if (VGDAuthDataCache == null) {
            VGDAuthDataCache = new VGDAuthDataCache(context);
        }
        return VGDAuthDataCache;
    }

    private synchronized void loadCache() {
        for (String key : sp.getAllKeys(true)) {
            if (key != null) {
                String value = sp.getString(key, "");
                cache.put(key, value);
            }
        }
    }

    /**
     * Only removes the stored password. An instance already built keeps the password it read, and
     * the next new instance to call rsaKey creates and stores a new UUID.
     */
    public static void resetKey(Context context) {
        VGKeyStore.deleteKeyValue(context, KEY);
    }

    /**
     * Reads the password once and keeps it in mRsaKey. An empty stored value makes it generate a
     * random UUID and save it for later instances.
     */
    private synchronized String rsaKey(Context context) {

        if (mRsaKey == null) {
            mRsaKey = VGKeyStore.getKeyValue(context, KEY, "");

            if (mRsaKey.isEmpty()) {
                ExternalLogger.i(context, "Generating new keystore value for " + KEY);
                mRsaKey = UUID.randomUUID().toString();
                VGKeyStore.setKeyValue(context, KEY, mRsaKey);
            }
        }

        return mRsaKey;
    }

    /**
     * Removing while iterating is allowed because ConcurrentHashMap iterators do not throw on
     * concurrent change. For example, leaveUserId 42 keeps AUTH_KEY42 and removes AUTH_KEY7.
     */
    public void deleteOthers(long leaveUserId) {
        for (String key : cache.keySet()) {
            if (key != null && key.startsWith(KEY)
                    && !key.equals(KEY + leaveUserId)) {
                cache.remove(key);
                sp.edit().remove(key).apply();
            }
        }
    }

    /**
     * Decodes each record until one has an equal user token, then returns its id cast to int, or
     * -1 when none matches. The map's iteration order is not defined.
     */
    public int findByToken(String userToken) {

        for (String key : cache.keySet()) {
            if (key.startsWith(KEY)) {

                String data = get(key);
                VGDAuthData auth = new Gson().fromJson(data, VGDAuthData.class);
                if (auth != null && userToken.equals(auth.getUserToken())) {
                    return (int) auth.getUserId();
                }
            }
        }

        return -1;
    }

    /**
     * Gets and returns an auth by id. If -1 is passed, it returns the first
     * cached auth it encounters.
     */
    public VGDAuthData getAuth(long id) {
        // The first match follows the map's iteration order, not insertion order; when no
        // non-empty entry exists, the lookup below runs with id -1.
        if (id == -1) {
            for (String key : cache.keySet()) {
                if (key != null && key.startsWith(KEY) && !get(key).isEmpty()) {
                    return new Gson().fromJson(get(key), VGDAuthData.class);
                }
            }
        }

        return new Gson().fromJson(get(KEY + id), VGDAuthData.class);
    }

    /**
     * Reloads from the store when the map is empty, then returns the first non-empty record, or
     * null if there is none.
     */
    public synchronized VGDAuthData getFirst() {
        if (cache.keySet().size() == 0) {
            loadCache();
        }

        for (String key : cache.keySet()) {
            if (key != null && key.startsWith(KEY) && !get(key).isEmpty()) {
                return new Gson().fromJson(get(key), VGDAuthData.class);
            }
        }
        return null;
    }

    /**
     * apply writes to the store asynchronously while the map is updated at once, so reads through
     * this cache see the new value immediately.
     */
    public void putAuth(long userId, VGDAuthData auth) {
        String data = new Gson().toJson(auth);
        sp.edit().putString(KEY + userId, data).apply();
        cache.put(KEY + userId, data);
    }
}

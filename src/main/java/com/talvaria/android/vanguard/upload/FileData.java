/*
 * Keeps byte arrays in memory under random UUID string keys, so data can be passed around as a
 * short key. One lazily created instance is shared; put stores bytes and returns the new key, get
 * and delete use that key, and calculateMD5 hashes the stored bytes.
 */
package com.talvaria.android.vanguard.upload;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FileData {
    private static FileData instance = null;
    private Map<String, byte[]> entries = new HashMap<>(0);

    private FileData() {

    }

    private void store(String id, byte[] data) {
        entries.put(id, data);
    }

    public static FileData getInstance() {
        if (instance == null) {
            instance = new FileData();
        }
        return instance;
    }

    public String calculateMD5(String id) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException exception) {
            return null;
        }

        digest.update(get(id));
        byte[] messageDigest = digest.digest();

        BigInteger number = new BigInteger(1, messageDigest);
        // toString(16) drops leading zeros, so the hex is padded back to 32 characters; a digest
        // whose first byte is 0x0a gives 31 digits and gains one leading '0'.
        return String.format("%32s", number.toString(16)).replace(' ', '0');
    }

    public void delete(String id) {
        entries.remove(id);
    }

    public byte[] get(String id) {
        return entries.get(id);
    }

    public String put(byte[] data) {
        String id = generateId();
        store(id, data);
        return id;
    }

    private synchronized String generateId() {
        return UUID.randomUUID().toString();
    }
}

/*
 * Builder collects the context, file name and password, and build() derives the key once.
 * getString and Editor then share that key and one SecureRandom. Lookups and removals work by
 * encrypting the plain name again and using the result as the real preference key. Editor encrypts
 * both the name and the value before putting them. Changes are not seen by getString until apply()
 * is called.
 */
package com.rallevio.risk.mobile.telematics.vanguardshared.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences file whose key names and values are AES-encrypted with a key made from the
 * password (its SHA-256). Key names are encrypted the same way every time, so they can be looked
 * up; values get AES/GCM with a fresh IV stored in front of them.
 */
public class SecurePreferences {

    /**
     * With ECB and no IV, the same name and key always give the same cipher text, which is what
     * lets getString and remove find an entry.
     */
    private static final String NAME_CIPHER = "AES/ECB/PKCS5Padding";
    /**
     * GCM appends a 16-byte tag, because crypt uses a 128-bit tag length, so the cipher text is
     * the plain text length plus 16.
     */
    private static final String VALUE_CIPHER = "AES/GCM/NoPadding";
    /**
     * The stored value layout is these 12 IV bytes followed by the cipher text and tag.
     */
    private static final int IV_LENGTH = 12;

    private final SharedPreferences prefs;
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    private SecurePreferences(Context context, String name, String password) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        try {
            // SHA-256 gives 32 bytes, so this is an AES-256 key. The same password always gives
            // the same key, so data written with another password decrypts to null. A null
            // password throws NullPointerException here.
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] crypt(int mode, String transformation, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        // A null IV selects the name cipher; a non-null IV selects GCM.
        if (iv == null) {
            cipher.init(mode, key);
        } else {
            cipher.init(mode, key, new GCMParameterSpec(128, iv));
        }
        // On GCM decryption a wrong key or altered data fails the tag check with an
        // AEADBadTagException, which decrypt turns into null.
        return cipher.doFinal(data);
    }

    private String encryptName(String name) {
        try {
            // NO_WRAP keeps the Base64 on one line, so the same name always maps to the same exact
            // preference key.
            return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, NAME_CIPHER, null, name.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String encryptValue(String value) {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on every write means storing the same value twice gives different stored
        // strings.
        random.nextBytes(iv);
        try {
            byte[] cipherText = crypt(Cipher.ENCRYPT_MODE, VALUE_CIPHER, iv, value.getBytes(StandardCharsets.UTF_8));
            // Example: "abc" is 3 bytes, giving 19 bytes of cipher text, 31 bytes stored and 44
            // Base64 characters.
            byte[] stored = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
            System.arraycopy(cipherText, 0, stored, IV_LENGTH, cipherText.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the decrypted text, or null when it was not written with this password
     */
    private String decrypt(String stored, boolean isName) {
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            // Data shorter than 12 bytes makes copyOfRange throw IllegalArgumentException, which
            // is caught below.
            byte[] plain = isName ? crypt(Cipher.DECRYPT_MODE, NAME_CIPHER, null, data)
                    : crypt(Cipher.DECRYPT_MODE, VALUE_CIPHER, Arrays.copyOf(data, IV_LENGTH), Arrays.copyOfRange(data, IV_LENGTH, data.length));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A missing value, or one that cannot be decrypted, gives defValue.
     */
    public String getString(String key, String defValue) {
        // An entry not written by this class, or written with another password, decrypts to null
        // and so yields defValue.
        String stored = prefs.getString(encryptName(key), null);
        String value = stored == null ? null : decrypt(stored, false);
        return value == null ? defValue : value;
    }

    /**
     * @param decrypt true for the key names as written, false for their stored (encrypted) form;
     *                a name that cannot be decrypted is listed as null
     */
    public List<String> getAllKeys(boolean decrypt) {
        List<String> keys = new ArrayList<>(0);
        // getAll also lists entries this class did not write, so with decrypt true those names
        // come back as null.
        for (String stored : prefs.getAll().keySet()) {
            keys.add(decrypt ? decrypt(stored, true) : stored);
        }
        return keys;
    }

    public Editor edit() {
        return new Editor(prefs.edit());
    }

    public class Editor {

        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putString(String key, String value) {
            // The value must be non-null, or getBytes throws NullPointerException.
            editor.putString(encryptName(key), encryptValue(value));
            return this;
        }

        public Editor remove(String key) {
            editor.remove(encryptName(key));
            return this;
        }

        public void apply() {
            // Memory is updated at once and the disk write happens asynchronously.
            editor.apply();
        }
    }

    public static class Builder {

        private final Context context;
        private String preferenceName;
        private String password;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withPreferenceName(String preferenceName) {
            this.preferenceName = preferenceName;
            return this;
        }

        public Builder withEncryptionPassword(String password) {
            this.password = password;
            return this;
        }

        public SecurePreferences build() {
            return new SecurePreferences(context, preferenceName, password);
        }
    }
}

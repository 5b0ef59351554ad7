/*
 * Stores string settings in the default SharedPreferences as Base64 text encrypted with an RSA key
 * pair held in the Android Keystore, using the setting name as both the key alias and the
 * preference key. setKeyValue creates the key pair on first use and saves the encrypted UTF-8
 * bytes. getKeyValue decrypts them with the private key, and deleteKeyValue removes both the key
 * and the preference. Exceptions are caught and logged through ExternalLogger, and reads fall back
 * to the caller's default.
 */
package com.talvaria.android.wunelliutilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class VGKeyStore
{
    /**
     * Removes the keystore entry before the preference, so if the keystore step throws, the stored
     * ciphertext stays in place.
     */
    public static void deleteKeyValue(Context context, String setting)
    {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before it can be queried or changed; null means
            // no stream and no password.
            keyStore.load(null);
            keyStore.deleteEntry(setting);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = pref.edit();
            ed.remove(setting);
            ed.apply();
        } catch (Exception e) {
            ExternalLogger.ex(context, "Error deleting keystore value for " + setting, e);
        }
    }

    /**
     * Any exception restarts the whole lookup with a fresh keystore load, so transient failures
     * are retried before default_value is returned.
     */
    public static synchronized String getKeyValue(Context context, String setting, String default_value)
    {
        CipherInputStream cipherInputStream = null;
        // With do-while and --tries > 0, the body runs for tries = 10 down to 1, giving at most
        // ten attempts.
        int tries = 10;
        do {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // A missing alias returns at once, without using up retries.
                if (!keyStore.containsAlias(setting)) {
                    ExternalLogger.e(context, "Key not found return default value for " + setting);
                    return default_value;
                }
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(setting, null);
                Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                output.init(Cipher.DECRYPT_MODE, privateKey);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // If the preference is missing, default_value itself is Base64-decoded and run
                // through decryption.
                String cipherText = pref.getString(setting, default_value);
                cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), output);
                // The decrypted length isn't known in advance, so bytes are collected one at a
                // time and copied into an array afterwards.
                ArrayList<Byte> values = new ArrayList<>(0);
                int nextByte;
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }
                byte[] bytes = new byte[values.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i);
                }
                // Decodes as UTF-8 to match the encoding used in setKeyValue.
                return new String(bytes, 0, bytes.length, StandardCharsets.UTF_8);
            } catch (Exception e) {
            } finally {
                if (cipherInputStream != null) {
                    try {
                        cipherInputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } while (--tries > 0);
        ExternalLogger.e(context, "Error return default keystore value for " + setting);
        return default_value;
    }


    /**
     * Overwrites any stored value for the setting and reuses an existing key pair, generating one
     * only when the alias is absent.
     */
    @SuppressLint({"NewApi", "TrulyRandom"})

    public static synchronized void setKeyValue(Context context, String setting, String value)
    {
        ByteArrayOutputStream outputStream = null;
        CipherOutputStream cipherOutputStream = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(setting)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The key is valid from now until one year later.
                end.add(Calendar.YEAR, 1);
                // PKCS1 padding here matches the RSA/ECB/PKCS1Padding transformation used in both
                // setKeyValue and getKeyValue.
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(setting, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                        .setCertificateSubject(new X500Principal("CN=Sample Name, O=Android Authority")).setCertificateSerialNumber(BigInteger.ONE).setKeyValidityStart(start.getTime()).setKeyValidityEnd(end.getTime())
                        .setEncryptionPaddings("PKCS1Padding")
                        .build();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);
                generator.generateKeyPair();
            }
            RSAPublicKey publicKey = (RSAPublicKey) keyStore.getCertificate(setting).getPublicKey();
            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            input.init(Cipher.ENCRYPT_MODE, publicKey);

            outputStream = new ByteArrayOutputStream();
            cipherOutputStream = new CipherOutputStream(outputStream, input);
            cipherOutputStream.write(value.getBytes(StandardCharsets.UTF_8));
            // Closing the cipher stream writes the final encrypted block; reading outputStream
            // before this would give incomplete ciphertext.
            cipherOutputStream.close();
            byte[] cipherBytes = outputStream.toByteArray();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = pref.edit();
            ed.putString(setting, Base64.encodeToString(cipherBytes, Base64.DEFAULT));
            ed.apply();
        } catch (Exception e) {
            // An exception anywhere, including during key generation, leaves the previously stored
            // preference unchanged.
            ExternalLogger.ex(context, "Error storing keystore value for " + setting, e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (cipherOutputStream != null) {
                    cipherOutputStream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}

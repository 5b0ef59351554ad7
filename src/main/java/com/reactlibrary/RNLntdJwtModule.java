/*
 * Exposes a React Native module that checks a signed JWT against a public key sent from JavaScript
 * and resolves the claims as a JSON string. decode builds the key through getPublicKey, then
 * parses and verifies the token. Every failure along the way reaches JavaScript as a rejected
 * promise.
 */
package com.reactlibrary;

import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import org.json.JSONObject;

public class RNLntdJwtModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public RNLntdJwtModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNLntdJwt";
    }

    @ReactMethod
    public void decode(ReadableMap key, String token, int timestamp, final Promise promise) {
        try {
            PublicKey publicKey = getPublicKey(key);
            // The token is URL-decoded as UTF-8 first, so percent-escaped input works.
            // parseClaimsJws requires a signed token and throws if the signature does not match
            // publicKey.
            Jwt jwt = Jwts.parser()
                    .setSigningKey(publicKey)
                    .parseClaimsJws(URLDecoder.decode(token, "UTF-8"));

            // The claims body is cast to a Map so that JSONObject can turn it into a JSON string.
            String workingJwt = new JSONObject((Map) jwt.getBody()).toString();
            promise.resolve(workingJwt);
        } catch (Exception e) {
            // An exception from building the key, URL decoding or parsing rejects the promise with
            // that exception.
            promise.reject(e);
        }
    }

    public static PublicKey getPublicKey(ReadableMap jwksKey) throws CertificateException, NoSuchAlgorithmException, InvalidKeySpecException {
        PublicKey publicKey;

        // A "cert" entry wins: its string bytes are read as an X.509 certificate, and that
        // certificate's key is used. Otherwise "publicKey" must hold Base64 text.
        if (jwksKey.hasKey("cert")) {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            publicKey = certFactory.generateCertificate(new ByteArrayInputStream(jwksKey.getString("cert").getBytes())).getPublicKey();
        } else {
            // decode the base64 X.509-encoded RSA public key
            byte[] exponent = Base64.decode(jwksKey.getString("publicKey"), Base64.DEFAULT);
            // The decoded bytes must be an X.509-encoded RSA public key, or generatePublic throws
            // InvalidKeySpecException.
            X509EncodedKeySpec spec = new X509EncodedKeySpec(exponent);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            publicKey = kf.generatePublic(spec);
        }

        return publicKey;
    }
}

package com.norvevan.bijunityplugin.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods. For a secure implementation, all of this code should be implemented on a server that communicates with the application on the device.
 */
class Security {
    private static final String TAG = "BIJ-Billing/Security";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * Must match the algorithm the data was signed with. Any other value makes every check fail.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * Must be set before verifyPurchase is called. While it is empty, every verification returns
     * false.
     */
    public static String BASE_64_ENCODED_PUBLIC_KEY;

    /**
     * Verifies that the data was signed with the given signature, using the public key in BASE_64_ENCODED_PUBLIC_KEY. The data is in JSON format and contains detailed information about the purchase order.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     * @return true on successful verification, false if not.
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        // Any empty input returns false rather than throwing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        try {
            // The key is decoded and parsed again on every call.
            PublicKey key = generatePublicKey(BASE_64_ENCODED_PUBLIC_KEY);
            return verify(key, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Error generating PublicKey from encoded key: " + e.getMessage());
        }
        
        return false;
    }

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key. 
     * @param encodedPublicKey Base64-encoded public key
     * @return a Public key instance
     * @throws IOException in case there is an error creating the public key from a string
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA key.
            // Otherwise InvalidKeySpecException is raised.
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        }
        catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Log.w(TAG, msg);
            throw new IOException(msg);
        }
    }

    /**
     * Verifies that the signature matches the input data signed with the key.
     * @param key the public key associated with the developer account
     * @param data the received signed JSON data
     * @param signatureStr the signature to compare with the data
     * @return true if the data and signature match
     */
    private static Boolean verify(PublicKey key, String data, String signatureStr) {
        byte[] signature;
        try {
            // A malformed Base64 signature counts as a failed verification, not an error.
            signature = Base64.decode(signatureStr, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(key);
            // The bytes must be exactly those that were signed. getBytes() uses the platform
            // default charset, which is UTF-8 on Android.
            signatureAlgorithm.update(data.getBytes());
            if (!signatureAlgorithm.verify(signature)) {
                Log.w(TAG, "Signature verification failed...");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        }
        return false;
    }
}

package com.app.billing.iab.v3;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks purchase data against its SHA1withRSA signature with the app's base64 public key.
 */
public class SignatureVerifier {

    private final String base64PublicKey;

    public SignatureVerifier(String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * False for any data that does not verify, including when no key is set: an empty key is not
     * a valid key spec.
     */
    public boolean verify(String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            sig.update(signedData.getBytes(Charset.forName("UTF-8")));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

}

/*
 * Wraps one RSA key pair kept in the Android KeyStore under a fixed alias. The constructor opens
 * the AndroidKeyStore provider and generates the pair when the alias is absent, and records
 * whether it did so for didCreateNewKeyStoreValue. encrypt uses the public key from the stored
 * certificate and decrypt the private key, both with RSA/ECB/PKCS1Padding. Each returns null on
 * any failure instead of throwing. Key lookup branches on SDK level.
 */
package com.apple.atve.generic;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

//RSA Encryption methods, using the Android KeyStore
//

public class LunaRSA
{

    static String testPlainText = "This is a plain text which need to be encrypted by Java RSA ";

    private final String lunaAlias = "com.apple.atve.amazon.luna";

    private KeyStore m_Keystore;
    /**
     * True when this instance ran key generation; stays false if the alias already existed or if
     * opening the key store threw before the check.
     */
    private boolean m_newKeyStoreValue = false;

    public LunaRSA(Context appRef)
    {
        try
        {
            m_Keystore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) must run before any other KeyStore call; the Android key store takes no
            // stream or password.
            m_Keystore.load(null);

            if (!m_Keystore.containsAlias(lunaAlias))
            {
                // createNewKeyStoreKeys catches its own exceptions, so the flag is set here
                // whether or not generation succeeded.
                createNewKeyStoreKeys(appRef);
                m_newKeyStoreValue = true;
            }
            else
            {
                m_newKeyStoreValue = false;
            }
        }
        catch (Exception e)
        { e.printStackTrace(); }
    }

    public boolean didCreateNewKeyStoreValue()
    {
        return m_newKeyStoreValue;
    }

    /**
     * Generates the pair straight into the AndroidKeyStore under lunaAlias, with a certificate
     * valid from now for one year. The returned KeyPair is dropped because later calls fetch the
     * keys back by alias.
     */
    private void createNewKeyStoreKeys(Context appRef)
    {
        Log.d("LunaRSA", "you are creating a new key");

        try
        {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);

            keyPairGenerator.initialize(new KeyPairGeneratorSpec.Builder(appRef).setAlias(lunaAlias)
                .setSubject(new X500Principal("CN=Example, O=Android Authority"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime()).setEndDate(end.getTime())
                .build());

            keyPairGenerator.generateKeyPair();
        }
        catch (Exception e)
        {
            Log.e("LunaRSA", Log.getStackTraceString(e));
        }
    }

    private void deleteKeyFromKeyStore(String keyAlias)
    {
        try {
            m_Keystore.deleteEntry(keyAlias);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * From API 28 the key is read with getKey; below that the whole PrivateKeyEntry is fetched and
     * the key taken from it. Both paths need the alias to exist.
     */
    private PrivateKey getPrivateKey()
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {

        PrivateKey privateKey;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            privateKey = (PrivateKey) m_Keystore.getKey(lunaAlias, null);
        //use the API less than 28 codepath
        else
            privateKey = ((KeyStore.PrivateKeyEntry) m_Keystore.getEntry(lunaAlias, null)).getPrivateKey();
        return privateKey;
    }

    /**
     * The public key is read from the certificate stored under the alias, by the same API 28 split
     * as getPrivateKey.
     */
    private RSAPublicKey getPublicKey()
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {

        RSAPublicKey publicKey;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            publicKey = (RSAPublicKey) m_Keystore.getCertificate(lunaAlias).getPublicKey();
        }
        //use the API less than 28 codepath
        else {
            publicKey = (RSAPublicKey) ((KeyStore.PrivateKeyEntry) m_Keystore.getEntry(lunaAlias, null))
                  .getCertificate().getPublicKey();
        }

        return publicKey;
    }

    /**
     * PKCS#1 v1.5 padding limits one call to the modulus size in bytes minus 11. For a 2048-bit
     * key that is 256 - 11 = 245 bytes; longer input fails in doFinal and yields null.
     */
    public byte[] encrypt(byte[] input) {
        try
        {
            Log.d("LunaRSA", "encrypting data.  Plaintext: ");

            RSAPublicKey publicKey = getPublicKey();

            Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return inputCipher.doFinal(input);
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Needs ciphertext made with the public key of the same stored pair; anything else fails in
     * doFinal, is logged, and yields null.
     */
    public byte[] decrypt(byte[] encData) {
        try
        {
            Log.d("LunaRSA", "Decrypt data");
            PrivateKey privateKey = getPrivateKey();

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            byte[] decrypted = cipher.doFinal(encData);

            Log.d("LunaRSA", "decrypted data: " + decrypted.length + " bytes");
            return decrypted;
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }

}

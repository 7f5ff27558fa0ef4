/*
 * Holds an AES key and a 16-byte IV and uses them for AES/CBC/PKCS5Padding encryption and
 * decryption. The key and IV come either from createKey, which makes both fresh, or from
 * setSecretKey and setIV when restoring saved values. init must then run to build the cipher and
 * specs, because encrypt and decrypt use only what init captured. Both return null on failure.
 */
package com.apple.atve.luna;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES/CBC encryption and decryption with a generated secret key and IV.
//
public class LunaAES
{

    /**
     * Set only by init; they stay null until it succeeds.
     */
    private Cipher cipher;
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;

    private SecretKey m_secretKey;
    private byte[] m_iv;

    static String s_testPlainText = "This is a plain text which need to be encrypted by Java AES 256 Algorithm in CBC Mode";

    public LunaAES()
    {
        // Seeds a random IV but no key, so init cannot succeed until a key is set or created.
        m_iv = new byte[16];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(m_iv);

    }



    public void init()
    {
        try {
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The specs take the key and IV current at this moment; a later setSecretKey or setIV
            // has no effect on encrypt or decrypt until init runs again.
            this.keySpec = new SecretKeySpec(m_secretKey.getEncoded(), "AES");
            this.ivSpec = new IvParameterSpec(m_iv);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    public SecretKey getSecretKey()
    {
        return m_secretKey;
    }


    public void setSecretKey(SecretKey key)
    {
        m_secretKey = key;
    }

    public byte[] getIV()
    {
        return m_iv;
    }

    public void setIV(byte[] iv)
    {
        m_iv = iv;
    }

    //Note:  this creates a NEW KEY and IV; the caller has to save them.
    public byte[] createKey()
    {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");

            // A 128-bit key, so getEncoded returns 16 bytes.
            keyGen.init(128);
            m_secretKey = keyGen.generateKey();

            //the IV needs to be STORED together with this m_secretKey
            this.m_iv  = new byte[16];
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(this.m_iv);

            // Returns only the key bytes; the new IV has to be read separately through getIV.
            return this.m_secretKey.getEncoded();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public byte[] encrypt(byte[] plainTextBytes) {
        byte[] cipherText = null;

        try {
            // Re-initialising on each call lets one cipher alternate between modes. PKCS5 padding
            // rounds output up to the next 16-byte block, so 20 bytes of plain text give 32 bytes.
            this.cipher.init(Cipher.ENCRYPT_MODE, this.keySpec, this.ivSpec);
            cipherText = cipher.doFinal(plainTextBytes);

            return cipherText;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] decrypt(byte[] encryptedBytes) {

        byte[] decryptedText = null;

        try
        {
            // Key and IV must match those used to encrypt; otherwise the padding check in doFinal
            // usually fails and null is returned.
            this.cipher.init(Cipher.DECRYPT_MODE, this.keySpec, this.ivSpec);
            decryptedText = this.cipher.doFinal(encryptedBytes);

            return decryptedText;


        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Copies the stream in 1024-byte chunks until read returns -1; the stream is left open.
     */
    private byte[] convertInputStreamToBytes(FileInputStream is) throws IOException {

        int nRead;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            bos.write(data, 0, nRead);
        }

        return bos.toByteArray();

    }


}

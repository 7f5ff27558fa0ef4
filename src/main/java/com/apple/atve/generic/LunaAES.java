/*
 * Wraps AES in CBC mode with PKCS5 padding around one key and one 16-byte IV held by the instance.
 * A key comes either from createKey, which also draws a fresh random IV, or from setSecretKey,
 * with setIV for a matching IV. init then builds the cipher and the key and IV specs from the
 * current values, so it must run after a key is set and again after the key or IV changes. encrypt
 * and decrypt re-initialise the shared cipher on each call, and they print any failure and return
 * null.
 */
package com.apple.atve.generic;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LunaAES {

   /**
    * The constructor fills this with random bytes, so an IV exists even before createKey or setIV.
    */
   private byte[] m_iv = new byte[16];
   private IvParameterSpec ivSpec;
   private SecretKeySpec keySpec;
   private SecretKey m_secretKey;
   private Cipher cipher;

   static String  s_testPlainText = "This is a plain text which need to be encrypted by Java AES 256 Algorithm in CBC Mode";

    public LunaAES()
    {
        SecureRandom random = new SecureRandom();
        random.nextBytes(m_iv);
    }

    public void init() {
       try
       {
           cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
           // If no key has been set yet this throws and is caught below, leaving keySpec and
           // ivSpec as they were.
           keySpec = new SecretKeySpec(m_secretKey.getEncoded(), "AES");
           // The spec takes the IV as it is now; a later setIV or createKey has no effect on
           // encrypt or decrypt until init runs again.
           ivSpec = new IvParameterSpec(m_iv);
       }
       catch ( Exception e)
       {
           e.printStackTrace();
       }
    }
    public SecretKey getSecretKey()
    {
        return m_secretKey;
    }

    public void setSecretKey(SecretKey secret)
    {
        m_secretKey = secret;
    }

    public byte[] getIV()
    {
        return m_iv;
    }

    public void setIV(byte[] iv)
    {
        m_iv = iv;
    }

    public byte[] createKey()
    {
        try
        {
            KeyGenerator keygenerator = KeyGenerator.getInstance("AES");
            // A 128-bit key, so getEncoded returns 16 bytes.
            keygenerator.init(128);

            m_secretKey = keygenerator.generateKey();
            m_iv = new byte[16]; //fresh random 16-byte init vector
            SecureRandom random = new SecureRandom();
            random.nextBytes(m_iv);
            return m_secretKey.getEncoded();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public byte [] encrypt(byte[] cleartext)
    {
        try
        {
            // Initialising on every call resets the cipher, so each message uses the key and IV
            // from the last init.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(cleartext);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public byte [] decrypt(byte[] ciphertext)
    {
        try
        {
            // Decrypting needs the key and IV that were used to encrypt; with the wrong key or
            // altered data the padding check usually fails and null is returned.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(ciphertext);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

   /**
    * Reads the stream in 1024-byte chunks until read returns -1 and gathers them into one array;
    * the stream is left open for the caller.
    */
   private byte[] convertInputStreamToBytes(FileInputStream fis) throws IOException {
   
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        
        int chunkSize;
        
        while((chunkSize = fis.read(buffer)) != -1) {
            bos.write(buffer, 0, chunkSize);
        }
        
        return bos.toByteArray();
    }
}

/*
 * Keeps a string-to-string map in memory and persists it to app-private files, where it is written
 * with Java serialization and encrypted by LunaAES. The AES key and its 16-byte IV are stored in
 * key.bin, encrypted with LunaRSA. The constructor's order matters: RSA comes first, because a new
 * RSA value makes the old files unreadable and they are deleted. The AES key is then loaded or
 * created, AES is initialised, and finally the map is loaded. Reads are served from memory, and
 * each change rewrites the whole file through a temporary file that then replaces the real one.
 */
package com.apple.atve.generic;

import android.content.Context;

import com.apple.atve.logger.Log;
import com.apple.atve.luna.SecureStorageInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class LunaSecureStorage implements SecureStorageInterface {
    /**
     * Holds the encrypted, serialized map; the temp file below is written first and then renamed
     * over it.
     */
    private final String m_ssFilename = "storage.bin";
    private final String m_tempFilename = "tempStorage.bin";
    /**
     * Holds the RSA-encrypted concatenation of the AES IV followed by the AES key bytes.
     */
    private final String m_keyFilename = "key.bin";

    private Context m_context;

    private String m_dataFolderName;

    private LunaRSA m_lunaRSA;
    private LunaAES m_lunaAes;

    /**
     * Source for get and exist; the file is read into it only once, in the constructor.
     */
    private HashMap<String, String> m_LocalStorage;

    public LunaSecureStorage(Context context) {
        m_context = context;
        m_LocalStorage = new HashMap<>();

        m_lunaRSA = new LunaRSA(context);
        // The trailing slash lets the constant file names be appended directly, giving paths in
        // the same directory that openFileOutput and openFileInput use.
        m_dataFolderName = m_context.getFilesDir().getAbsolutePath() + "/";
        // Files written under a previous RSA value can no longer be decrypted, so they are removed
        // before the AES key is loaded; the code below then creates a fresh key and starts with an
        // empty map.
        if (m_lunaRSA.didCreateNewKeyStoreValue()) {
            Log.d("LunaSecureStorage", "Created new RSA key.  Removing files as they can no longer be decrypted");
            deleteSecureStorageFiles();
        }

        m_lunaAes = new LunaAES();

        // On success, loadKeyFromFile also installs the IV and key into m_lunaAes, so m_lunaAes
        // must exist before this call; a null result (missing file or failed decryption) leads to
        // a new key being created and saved.
        if (loadKeyFromFile(m_keyFilename) == null) {
            Log.d("LunaAES", m_keyFilename + " not found!");
            m_lunaAes.createKey();
            writeKeyToFile(m_keyFilename);
        } else {
            Log.d("LunaAES", "Key loaded from file");
        }
        // Runs after the key and IV are in place on either branch.
        m_lunaAes.init();

        // The boolean result is ignored: if the file is missing or unreadable, the map stays
        // empty.
        readLocalStorageFromFile();
    }

    @Override
    public void set(String key, String value) {
        // The map changes even if the write below fails, because write errors are only printed.
        m_LocalStorage.put(key, value);
        writeLocalStorageToFile();
    }

    @Override
    public boolean exist(String key) {
        return m_LocalStorage.containsKey(key);
    }

    @Override
    public String get(String key) {
        return m_LocalStorage.get(key);
    }

    @Override
    public void remove(String key) {
        m_LocalStorage.remove(key);
        writeLocalStorageToFile();
    }

    @Override
    public void clear() {
        m_LocalStorage.clear();
        writeLocalStorageToFile();
    }

    /**
     * Serializes the map into a memory buffer, encrypts it, writes it to the temp file and syncs
     * it, then replaces storage.bin by deleting it and renaming. Any exception before the rename
     * leaves the previous storage.bin in place.
     */
    private void writeLocalStorageToFile() {
        Log.d("LunaSecureStorage", "Writing to local storage file");
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try (FileOutputStream fos = m_context.openFileOutput(m_tempFilename, Context.MODE_PRIVATE)) {
            ObjectOutputStream oos = new ObjectOutputStream(byteStream);
            oos.writeObject(m_LocalStorage);
            // Closing the object stream flushes every serialized byte into byteStream before
            // toByteArray reads it.
            oos.close();
            fos.write(m_lunaAes.encrypt(byteStream.toByteArray()));
            fos.flush();
            // Forces the encrypted bytes onto storage before the old file is deleted below.
            fos.getFD().sync();
            fos.close();
            File tempFile = new File(m_dataFolderName + m_tempFilename);
            File ssFile = new File(m_dataFolderName + m_ssFilename);

            // Only delete the original file upon a successful FOS.write() and FOS.close()
            if (ssFile.exists() && !ssFile.delete()) {
                Log.e("LunaSecureStorage", "Error deleting secure storage file before updating.");
            }
            // A failed rename is only logged; if storage.bin was already deleted, the next
            // construction finds no file and starts empty.
            if (!tempFile.renameTo(ssFile)) {
                Log.e("LunaSecureStorage", "Error renaming temp file to secure storage.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false on any failure (missing file, failed decryption, a deserialization error) and
     * leaves m_LocalStorage untouched; the field is replaced only after a complete read.
     */
    private Boolean readLocalStorageFromFile() {
        try (FileInputStream fis = m_context.openFileInput(m_ssFilename)) {
            Log.d("LunaSecureStorage", "Reading from local storage file");
            byte[] contents = convertInputStreamToBytes(fis);
            contents = m_lunaAes.decrypt(contents);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(contents);
            ObjectInputStream ois = new ObjectInputStream(byteStream);
            HashMap<String, String> loadedStorage = (HashMap<String, String>) ois.readObject();
            ois.close();
            fis.close();
            m_LocalStorage = loadedStorage;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reads until end of stream in 1024-byte chunks, copying only the bytes read each time: a
     * 2500-byte file arrives as 1024, 1024 and 452.
     */
    private byte[] convertInputStreamToBytes(FileInputStream inputStream) throws IOException{
        int bytesRead = -1;

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        while ((bytesRead = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, bytesRead);
        }

        return byteBuffer.toByteArray();
    }


    /**
     * Expects the decrypted layout written by writeKeyToFile: 16 IV bytes, then the key. For
     * example, 48 decrypted bytes give a 16-byte IV and a 32-byte key. Fewer than 16 bytes make
     * the array size negative, which the generic catch turns into null.
     */
    public SecretKey loadKeyFromFile(String keyFile) {
        try (FileInputStream fis = m_context.openFileInput(keyFile)) {
            byte[] contents = convertInputStreamToBytes(fis);
            byte[] data = m_lunaRSA.decrypt(contents);
            if (data == null) {
                Log.d("LunaSecureStorage", "Unable to decrypt key " + keyFile);
                return null;
            }
            byte[] iv = new byte[16];
            byte[] key = new byte[data.length - 16];
            System.arraycopy(data,0,iv,0,16);
            System.arraycopy(data,16,key,0,key.length);
            SecretKeySpec secretKey = new SecretKeySpec(key,0,key.length,"AES");
            m_lunaAes.setIV(iv);
            m_lunaAes.setSecretKey(secretKey);
            return secretKey;
        } catch (FileNotFoundException ffe) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the IV followed by the encoded key as one RSA-encrypted block; loadKeyFromFile splits
     * at a fixed 16 bytes, so the IV must be 16 bytes long.
     */
    public void writeKeyToFile(String keyFile) {
        try (FileOutputStream fos = m_context.openFileOutput(keyFile, Context.MODE_PRIVATE)) {
            byte[] iv = m_lunaAes.getIV();
            SecretKey secretKey = m_lunaAes.getSecretKey();

            int outputSize = iv.length + secretKey.getEncoded().length;
            byte[] output = new byte[outputSize];
            System.arraycopy(iv,0,output,0,iv.length);
            System.arraycopy(secretKey.getEncoded(),0,output,iv.length, secretKey.getEncoded().length);
            fos.write(m_lunaRSA.encrypt(output));
            fos.flush();
            fos.getFD().sync();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each delete has its own try so that one failure does not skip the others; File.delete
     * returns false rather than throwing when the file is absent.
     */
    private void deleteSecureStorageFiles() {
        Log.d("LunaSecureStorage", "Storage files deleted.  All data will be lost.");
        try {
            new File(m_dataFolderName + m_ssFilename).delete();
        } catch (Exception e) {
        }
        try {
            new File(m_dataFolderName + m_tempFilename).delete();
        } catch (Exception e) {
        }
        try {
            new File(m_dataFolderName + m_keyFilename).delete();
        } catch (Exception e) {
        }
    }
}

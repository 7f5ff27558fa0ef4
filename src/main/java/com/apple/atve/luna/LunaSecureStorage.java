/*
 * Keeps a string-to-string map in memory and persists it to an app-private file, serialized with
 * Java object serialization and encrypted with LunaAES. The AES key and IV are joined, encrypted
 * with LunaRSA and kept in key.bin. The constructor's order matters: RSA is set up first, and if
 * it made a new key store value the old files are deleted because they can no longer be decrypted.
 * Then the AES key is loaded or created and saved, AES is initialised, and only then is the map
 * read. Reads are answered from memory, and every change rewrites the whole encrypted file.
 */
package com.apple.atve.luna;

import android.content.Context;
import androidx.core.content.ContextCompat;
import android.util.Log;

import com.apple.atve.generic.LunaRSA;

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

public class LunaSecureStorage {
    /**
     * The three file names are relative to the app's files directory, which openFileInput and
     * openFileOutput use.
     */
    private final String m_ssFilename = "storage.bin";
    private final String m_tempFilename = "tempStorage.bin";
    private final String m_keyFilename = "key.bin";
    private String m_dataFolderName;
    private Context m_context;
    private HashMap<String, String> m_LocalStorage;
    private LunaRSA m_lunaRSA;
    private LunaAES m_lunaAes;

    public LunaSecureStorage(Context context) {
        m_context = context;
        m_LocalStorage = new HashMap<String, String>();
        m_lunaRSA = new LunaRSA(m_context);
        // The data directory plus "/files/" is the directory openFileOutput writes to, so File
        // objects built from this path refer to the same files.
        m_dataFolderName = ContextCompat.getDataDir(this.m_context).toString() + "/files/";

        // This must run before loadKeyFromFile so that a key.bin encrypted under a replaced RSA
        // key is deleted rather than loaded.
        if (m_lunaRSA.didCreateNewKeyStoreValue()) {
            Log.d("LunaSecureStorage", "Created new RSA key.  Removing files as they can no longer be decrypted");
            deleteSecureStorageFiles();
        }

        m_lunaAes = new LunaAES();
        // On success, loadKeyFromFile has already set the IV and key on m_lunaAes, so the else
        // branch only logs.
        SecretKey secretKey = loadKeyFromFile(m_keyFilename);
        if (secretKey == null) {
            Log.d("LunaAES", "key.bin not found!");
            m_lunaAes.createKey();
            // Saves the new IV and key, so later launches can decrypt the storage file written
            // with them.
            writeKeyToFile(m_keyFilename);
        } else {
            Log.d("LunaAES", "Key loaded from file");
        }
        // Runs only after the key and IV are in place, whichever branch supplied them.
        m_lunaAes.init();

        // If the file is missing or cannot be decrypted or deserialized, the map stays empty; the
        // returned flag is ignored here.
        readLocalStorageFromFile();
    }

    /**
     * Adds or replaces a value in the SecureStorage store.
     */
    public void set(String key, String value) {
        // The whole map is re-encrypted and rewritten on every call, so each write costs time in
        // proportion to the number of entries.
        m_LocalStorage.put(key, value);
        writeLocalStorageToFile();
    }

    /**
     * Indicates if the value exists in the SecureStorage store.
     */
    public boolean exist(String key) {
        return m_LocalStorage.containsKey(key);
    }

    /**
     * Retrieves the value comprising the key from the SecureStorage store.
     */
    public String get(String key) {
        // Returns null both for an absent key and for a key stored with a null value; exist tells
        // the two apart.
        return m_LocalStorage.get(key);
    }

    /**
     * Removes the value that corresponds to key from the Local Storage store, if it is present.
     */
    public void remove(String key) {
        m_LocalStorage.remove(key);
        writeLocalStorageToFile();
    }

    /**
     * Clears the SecureStorage store.
     */
    public void clear() {
        m_LocalStorage.clear();
        writeLocalStorageToFile();
    }

    /**
     * Errors are caught and only printed, so callers are not told. The in-memory map keeps the
     * change even when the file does not.
     */
    private void writeLocalStorageToFile() {
        Log.d("LunaSecureStorage", "Writing to local storage file");
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        ObjectOutputStream objOut = null;
        try {
            objOut = new ObjectOutputStream(byteArrayOut);
            objOut.writeObject(m_LocalStorage);
            objOut.close();
            byte[] encryptedStorage = m_lunaAes.encrypt(byteArrayOut.toByteArray());
            //write bytes as private and write stream to tempStorage.bin first. Rename to storage.bin after sync()
            FileOutputStream fOut = m_context.openFileOutput(m_tempFilename, Context.MODE_PRIVATE);
            fOut.write(encryptedStorage);
            fOut.flush();
            // Forces the bytes to disk before the rename, so storage.bin is replaced only by a
            // completely written file.
            fOut.getFD().sync();
            fOut.close();
            File tempFile = new File(m_dataFolderName + m_tempFilename);
            File storageFile = new File(m_dataFolderName + m_ssFilename);
            // If the rename fails, storage.bin keeps its previous contents and tempStorage.bin
            // stays behind.
            if (!tempFile.renameTo(storageFile)) {
                Log.e("LunaSecureStorage", "Error renaming temp file to secure storage.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a missing file or any read, decrypt or deserialize failure. m_LocalStorage
     * is replaced only when readObject succeeds.
     */
    private Boolean readLocalStorageFromFile() {
        try {
            FileInputStream fIn;
            try {
                fIn = m_context.openFileInput(m_ssFilename);
            } catch (FileNotFoundException e) {
                return false;
            }
            Log.d("LunaSecureStorage", "Reading from local storage file");
            byte[] encryptedBytes = convertInputStreamToBytes(fIn);
            byte[] decryptedStorage = m_lunaAes.decrypt(encryptedBytes);
            ByteArrayInputStream byteArrayIn = new ByteArrayInputStream(decryptedStorage);
            ObjectInputStream objIn = new ObjectInputStream(byteArrayIn);
            m_LocalStorage = (HashMap<String, String>) objIn.readObject();
            objIn.close();
            fIn.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. The stream is left open for the
     * caller to close.
     */
    private byte[] convertInputStreamToBytes(FileInputStream inStream) throws IOException {
        final int bufferSize = 1024;
        final byte[] buffer = new byte[bufferSize];
        final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        int bytesRead;
        while (true) {
            bytesRead = inStream.read(buffer);
            if (bytesRead != -1) {
                bytesOut.write(buffer, 0, bytesRead);
            } else {
                break;
            }
        }
        return bytesOut.toByteArray();
    }

    /**
     * Loads the key from file and initializes LunaAES with it.
     *
     * @return the SecretKey loaded or null if it does not exist
     */
    public SecretKey loadKeyFromFile(String filename) {
        try {
            String filePath = m_dataFolderName + filename;
            File keyFile = new File(filePath);
            SecretKeySpec secretKey = null;
            if (keyFile.exists() && keyFile.length() == 256) {
                FileInputStream fIn = m_context.openFileInput(filename);
                byte[] fileContents = convertInputStreamToBytes(fIn);
                byte[] decryptedContents = m_lunaRSA.decrypt(fileContents);
                byte[] iv = new byte[16];
                System.arraycopy(decryptedContents, 0, iv, 0, iv.length);
                byte[] decryptedSecretKey = new byte[decryptedContents.length - iv.length];
                System.arraycopy(decryptedContents, iv.length, decryptedSecretKey, 0, decryptedSecretKey.length);
                secretKey = new SecretKeySpec(decryptedSecretKey, 0, decryptedSecretKey.length, "AES");
                m_lunaAes.setIV(iv);
                m_lunaAes.setSecretKey(secretKey);
            }
            return secretKey;
        } catch (FileNotFoundException fnf) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Write the LunaAES encryption key to file.
     */
    public void writeKeyToFile(String filename) {
        try {
            FileOutputStream fOut = m_context.openFileOutput(filename, Context.MODE_PRIVATE);
            byte[] encryptedKey;
            //concat SecretKey bytes after IV to encrypt the whole buffer
            byte[] iv = m_lunaAes.getIV();
            SecretKey secretKey = m_lunaAes.getSecretKey();
            byte[] keyMaterial = new byte[iv.length + secretKey.getEncoded().length];
            System.arraycopy(iv, 0, keyMaterial, 0, iv.length);
            System.arraycopy(secretKey.getEncoded(), 0, keyMaterial, iv.length, secretKey.getEncoded().length);

            encryptedKey = m_lunaRSA.encrypt(keyMaterial);

            fOut.write(encryptedKey);
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the storage, temp and key files, and each removal is attempted independently.
     * File.delete reports a missing file by returning false rather than throwing.
     */
    private void deleteSecureStorageFiles() {
        Log.d("LunaSecureStorage", "Storage files deleted.  All data will be lost.");
        try {
            File fileToBeDeleted = new File(m_dataFolderName + m_ssFilename);
            fileToBeDeleted.delete();
        } catch (Exception e) {
        }
        try {
            File fileToBeDeleted = new File(m_dataFolderName + m_tempFilename);
            fileToBeDeleted.delete();
        } catch (Exception e) {
        }
        try {
            File fileToBeDeleted = new File(m_dataFolderName + m_keyFilename);
            fileToBeDeleted.delete();
        } catch (Exception e) {
        }
    }
}

/*
 * Writes, removes and clears entries through LunaSecureStorage. It checks that the value is not in
 * plain text on disk and that a new instance built on the same context reads the file back.
 */
package com.apple.atve.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.apple.atve.host.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 15: secure storage. */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {

    @Test
    public void whatOneStorageKeepsEncryptedANewOneReadsBack() throws Exception {
        AndroidKeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        LunaSecureStorage storage = new LunaSecureStorage(context);
        storage.set("token", "secret-value");
        storage.set("gone", "x");
        storage.remove("gone");

        // ISO-8859-1 maps each byte to one character, so any bytes decode and contains() searches
        // the raw file.
        String onDisk = new String(Files.readAllBytes(new File(context.getFilesDir(), "storage.bin").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(onDisk.contains("secret-value"));

        // A new instance has only the file to go on, so these checks show what set and remove
        // wrote there.
        LunaSecureStorage reopened = new LunaSecureStorage(context);
        assertTrue(reopened.exist("token"));
        assertEquals("secret-value", reopened.get("token"));
        assertFalse(reopened.exist("gone"));

        reopened.clear();
        // clear reaches the file: one more new instance finds nothing.
        assertNull(new LunaSecureStorage(context).get("token"));
    }
}

/*
 * Implements OkHttp's FileSystem so that file contents are stored encrypted with AES/CFB8 and
 * decrypted on read. sink() wraps each file in an encrypting stream, source() decrypts a whole
 * file into memory, and appendingSink() rebuilds a file using both. All streams share one key,
 * loaded once from VGKeyStore, and a map of decrypted sizes that source() fills and sink() and
 * rename() clear. Delete, exists and rename work on the raw files.
 */
package com.talvaria.android.vanguard.utils;

import android.content.Context;

import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.VGKeyStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.internal.io.FileSystem;

import okio.Buffer;
import okio.Okio;
import okio.Sink;
import okio.Source;

import org.apache.commons.io.IOUtils;

/**
 * OkHttp file system that keeps file contents AES-encrypted on disk.
 */
class EncryptedFileSystem implements FileSystem {
    private static final String logTag = FileSystem.class.getSimpleName();
    /**
     * Holds the decrypted length per absolute path. source() fills it, and sink() and rename()
     * clear it so that a changed file never reports its old length.
     */
    private final Map<String, Integer> sizeCache = new HashMap<>(1);
    private final Context appContext;

    /**
     * Keeps the application context so this object never holds on to a shorter-lived context.
     */
    public EncryptedFileSystem(Context context) { appContext = context.getApplicationContext();}

    /**
     * mkdirs() also returns false when the directories already exist, so the warning can be logged
     * in that case too.
     */
    private void createParentDirs(File file) {
        if (!exists(file)) {
            if (!file.getParentFile().mkdirs()) {
                ExternalLogger.w(appContext, logTag, file.getParentFile().getAbsolutePath() + " was not created.");
            }
        }
    }

    /**
     * Each cipher stream restarts at the same IV, so new ciphertext cannot simply be added to the
     * end of the file. Instead the old plaintext is read into memory, sink() truncates the file,
     * and the plaintext is written back first. For example, after a 100-byte file is rewritten, a
     * 20-byte write leaves 120 bytes.
     */
    @Override
    public Sink appendingSink(File file) {
        try {
            Sink sink;
            if (exists(file)) {
                Buffer outBuff = drainSource(source(file));
                sink = sink(file);
                sink.write(outBuff, outBuff.size());
            } else
                sink = sink(file);
            return sink;
        } catch (IOException e) {
            throw new SecurityException(e);
        }
    }

    /**
     * A file that is already absent counts as deleted; only a file that still exists after
     * delete() throws.
     */
    @Override
    public void delete(File file) throws IOException {
        // If delete() fails, make sure it's because the file didn't exist!
        if (!file.delete() && file.exists()) {
            throw new IOException("failed to delete " + file);
        }
    }

    /**
     * Subdirectories are emptied first because File.delete() fails on a non-empty directory. The
     * given directory itself is kept.
     */
    @Override
    public void deleteContents(File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files == null) {
            throw new IOException("not a readable directory: " + directory);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            delete(file);
        }
    }

    @Override
    public boolean exists(File file) {
        return file.exists();
    }

    /**
     * A failed renameTo() is only logged, so callers see no error.
     */
    @Override
    public void rename(File from, File to) {
        sizeCache.remove(from.getAbsolutePath());
        sizeCache.remove(to.getAbsolutePath());
        if (!from.renameTo(to)) {
            ExternalLogger.w(appContext, logTag, from.getAbsolutePath() + " was not renamed.");
        }
    }

    @Override
    public Sink sink(File file) throws FileNotFoundException {
        createParentDirs(file);
        sizeCache.remove(file.getAbsolutePath());
        try {
            Cipher cipher = createCipher(appContext, Cipher.ENCRYPT_MODE);
            return Okio.sink(new CipherOutputStream(new FileOutputStream(file), cipher));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new SecurityException(e);
        }
    }

    /**
     * Uses the cached length when one is present. Otherwise it decrypts the whole file and counts
     * its bytes without caching them. A missing file or a cipher setup error gives 0.
     */
    @Override
    public long size(File file) {
        try {
            if (exists(file)) {
                if (!sizeCache.containsKey(file.getAbsolutePath())) {
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        Cipher c = createCipher(appContext, Cipher.DECRYPT_MODE);
                        CipherInputStream cis = new CipherInputStream(fis, c);
                        return IOUtils.toByteArray(cis).length;
                    } finally {
                        IOUtils.closeQuietly(fis);
                    }
                }
                else
                    return sizeCache.get(file.getAbsolutePath()) != null ? sizeCache.get(file.getAbsolutePath()) : 0L;
            }
        } catch (IOException e) {
            throw new SecurityException(e);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * The whole file is decrypted into memory, so the file stream can be closed in finally. The
     * length is cached for size().
     */
    @Override
    public Source source(File file) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(file);
        try {
            Cipher c = createCipher(appContext, Cipher.DECRYPT_MODE);
            CipherInputStream cis = new CipherInputStream(fis, c);
            byte[] cisB = IOUtils.toByteArray(cis);
            sizeCache.put(file.getAbsolutePath(), cisB.length);
            return Okio.source(new ByteArrayInputStream(cisB));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IOException e) {
            throw new SecurityException(e);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Reads 512 bytes at a time until the end of the stream; a null source gives an empty buffer.
     */
    private Buffer drainSource(Source source) throws IOException {
        Buffer result = new Buffer();
        if (source != null) {
            while (source.read(result, 512) != -1);
            source.close();
        }
        return result;

    }

    private static String cachedKey = null;
    /**
     * If VGKeyStore has no FILESYSTEM_KEY, a random UUID string of 36 ASCII characters is cut to
     * 32 and stored. As UTF-8 those 32 characters form a 32-byte AES-256 key. Losing the stored
     * key leaves existing files unreadable.
     */
    private synchronized String getOrCreateKey(Context context) {
        if (cachedKey == null) {
            String key = VGKeyStore.getKeyValue(context, "FILESYSTEM_KEY", "");
            if (key.isEmpty()) {
                ExternalLogger.i(context, "Generating new keystore value for FILESYSTEM_KEY");
                key = UUID.randomUUID().toString();
                key = key.substring(0, 32);
                VGKeyStore.setKeyValue(context, "FILESYSTEM_KEY", key);
            }
            cachedKey = key;
        }
        return cachedKey;
    }

    /**
     * A new Cipher is made for each stream because a Cipher keeps running state. Files store no
     * IV, so the same fixed IV and key must serve both modes. CFB8 without padding keeps
     * ciphertext the same length as plaintext.
     */
    private Cipher createCipher(Context context, int opmode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        Cipher c;
        IvParameterSpec iv = new IvParameterSpec("FILESYSTEM_KEY12".getBytes(StandardCharsets.UTF_8));
        SecretKeySpec secretKeySpec = new SecretKeySpec(getOrCreateKey(context).getBytes(StandardCharsets.UTF_8), "AES");
        c = Cipher.getInstance("AES/CFB8/NoPadding");
        c.init(opmode, secretKeySpec, iv);
        return c;
    }
}

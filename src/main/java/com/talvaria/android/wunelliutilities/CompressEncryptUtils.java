package com.talvaria.android.wunelliutilities;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class CompressEncryptUtils {

    private static final String logTag = CompressEncryptUtils.class.getSimpleName();

    /**
     * The upload key data is kept hidden in the app and is not turned into a key here, so this
     * gives null and the log archive is written as a plain zip.
     */
    public static Key getUploadKey(Context context, int[] uploadKey) {
        return null;
    }

    /**
     * Writes the files, and the external files or directories (their files, recursively), into
     * one zip. Missing external entries are skipped; with withinTimeLimit only external files
     * changed since ExternalLogger.getExternalLogFileTimelimit are taken. A non-null key encrypts
     * the whole zip with a cipher of the key's algorithm.
     */
    public static void archiveFilesAndDirectories(Context context, ArrayList<File> files, ArrayList<File> directories, File zipFile, Key key, boolean withinTimeLimit) {
        // A limit of 0 accepts every file, since lastModified is never below 0; the plain files
        // list always uses 0.
        long timeLimit = withinTimeLimit ? ExternalLogger.getExternalLogFileTimelimit(context) : 0;
        try {
            OutputStream out = new FileOutputStream(zipFile);
            if (key != null) {
                Cipher cipher = Cipher.getInstance(key.getAlgorithm());
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // The cipher sits beneath the zip, so the archive is encrypted as a whole, and the
                // final block is written when the zip is closed.
                out = new CipherOutputStream(out, cipher);
            }
            ZipOutputStream zip = new ZipOutputStream(out);
            try {
                // files must not be null; directories may be.
                for (File file : files) {
                    // An entry of files that is a directory is still walked, with no time limit.
                    addToZip(zip, file, file.getName(), 0);
                }
                if (directories != null) {
                    for (File file : directories) {
                        addToZip(zip, file, file.getName(), timeLimit);
                    }
                }
            } finally {
                // Closing the zip writes its central directory and closes the cipher and file
                // streams beneath it.
                zip.close();
            }
        } catch (IOException | GeneralSecurityException e) {
            // Failures are only logged; a partly written file may remain at zipFile.
            ExternalLogger.ex(context, logTag, "Cannot create archive " + zipFile, e);
        }
    }

    private static void addToZip(ZipOutputStream zip, File file, String entryName, long timeLimit) throws IOException {
        // listFiles gives null for a non-directory and for an unreadable directory, which then
        // adds nothing; an empty directory adds no entry.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Entry names use '/' as zip paths require, rooted at the top name, e.g.
                // logs/day1/a.txt.
                addToZip(zip, child, entryName + "/" + child.getName(), timeLimit);
            }
        } else if (file.isFile() && file.lastModified() >= timeLimit) {
            zip.putNextEntry(new ZipEntry(entryName));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    zip.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            zip.closeEntry();
        }
    }
}

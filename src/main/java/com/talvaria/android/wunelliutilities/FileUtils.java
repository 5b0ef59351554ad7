/*
 * Resolves Android content and file URIs to filesystem paths, copies and creates files, hashes
 * files with MD5, and reads and writes whole files or streams as byte arrays, optionally scaling
 * images and encrypting them with a symmetric cipher. The stream and image writers buffer the
 * whole payload in memory before writing it. Encryption and decryption each derive their key
 * separately through generateKeyBytes, so reading back an encrypted file relies on that method
 * producing the same key bytes both times. Most failures are logged through ExternalLogger and
 * become a null result or a skipped write rather than an exception.
 */
package com.talvaria.android.wunelliutilities;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Collection;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class FileUtils
{
    /**
     * Tag passed with most log calls in this class.
     */
    private static final String logTag = "FileUtils";

    /**
     * Returns the _data column of the first row for content URIs and the URI path for file URIs.
     * Any other scheme, a null cursor, an empty result or a missing column yields null, and
     * copyFile treats null as a signal to stream the content instead.
     */
    private static String getPathFromUri(Context c, Uri uri)
    {
        String path = null;
        if ("content".equalsIgnoreCase(uri.getScheme()))
        {
            String[] projection = { "_data" };
            Cursor cur = c.getContentResolver().query(uri, projection, null, null, null);
            if (cur != null)
            {
                try
                {
                    int idx = cur.getColumnIndex("_data");
                    // getColumnIndex returns -1 when the provider has no _data column, so that
                    // case yields null instead of an error.
                    if (idx != -1 && cur.moveToFirst())
                        path = cur.getString(idx);
                }
                catch (Exception e)
                {
                    // Query failures are logged and rethrown, while the finally block still closes
                    // the cursor.
                    ExternalLogger.ex(c, "getPathFromUri", e);
                    throw e;
                }
                finally
                {
                    cur.close();
                }
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme()))
            path = uri.getPath();
        return path;
    }

    /**
     * Derives symmetric key bytes: a SHA1PRNG instance from the named provider is seeded with the
     * ISO-8859-1 bytes of a fixed string and drives a 128-bit key generator for the given
     * algorithm. Returns null if the encoding, the algorithm or the random source is unavailable;
     * callers pass the result straight into SecretKeySpec.
     */
    private static byte[] generateKeyBytes(Context c, String cipherAlgorithm)
    {
        byte[] keyBytes = null;
        byte[] seedBytes = null;
        try
        {
            String key = Settings.Secure.ANDROID_ID + Build.MODEL;
            seedBytes = key.getBytes("ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
            ExternalLogger.ex(c, logTag, "Unsupported Encoding Exception", e);
        }
        KeyGenerator kgen = null;
        try
        {
            kgen = KeyGenerator.getInstance(cipherAlgorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            ExternalLogger.ex(c, logTag, "No such algorithm: " + cipherAlgorithm, e);
        }
        SecureRandom sr = null;
        if (kgen != null && seedBytes != null)
        {
            try
            {
                sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            }
            catch (NoSuchProviderException e)
            {
                ExternalLogger.ex(c, "FileUtils", "NoSuchProviderException exception", e);
            }
            catch (NoSuchAlgorithmException e)
            {
                ExternalLogger.ex(c, logTag, "No such algorithm: " + cipherAlgorithm, e);
            }
            if (sr != null)
            {
                // setSeed is called before any output is drawn, so the generator runs from this
                // seed; decryptFileToBytes can only recover data if this path yields the same
                // bytes it gave at encryption time.
                sr.setSeed(seedBytes);
                // 128 is the key size in bits, giving a 16-byte encoded key.
                kgen.init(128, sr);
                keyBytes = kgen.generateKey().getEncoded();
            }
        }
        return keyBytes;
    }

    /**
     * Matches the fixed authority for which getPathFromUriV2 returns the last path segment
     * directly.
     */
    private static boolean isGooglePhotosUri(Uri uri)
    {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Streams the file through an MD5 digest in 8 KB chunks and returns 32 lowercase hex digits,
     * or null if MD5 is unavailable. Failing to open the file throws the IOException to the
     * caller, while a read failure is wrapped in a RuntimeException; once opened, the stream is
     * closed either way.
     */
    public static String calculateMD5(File file) throws IOException
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            return null;
        }
        InputStream is = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        int read = 0;
        try
        {
            while ((read = is.read(buffer)) > 0)
            {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the value non-negative. toString(16) drops leading zeros, so a digest
            // starting with bytes 00 1a gives 30 digits, which the padding below turns back into
            // 32 starting "001a".
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        }
        catch (IOException e)
        {
            throw new RuntimeException("Unable to process file for MD5", e);
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Copies by path when getPathFromUri resolves one, otherwise opens the URI through the content
     * resolver and copies that stream; IO errors from either library call propagate to the caller.
     */
    public static void copyFile(Context context, Uri sourceUri, File destinationFile) throws IOException
    {
        String fullPath = getPathFromUri(context, sourceUri);
        if (fullPath == null)
        {
            org.apache.commons.io.FileUtils.copyInputStreamToFile(context.getContentResolver().openInputStream(sourceUri), destinationFile);
            return;
        }
        org.apache.commons.io.FileUtils.copyFile(new File(fullPath), destinationFile);
    }

    /**
     * Creates any missing parent directories and then an empty file, logging each step with
     * describeFile. A null file takes the else branch, is logged as already existing and is
     * returned as null; an IOException from createNewFile propagates.
     */
    public static File createIfNotExists(Context context, File f) throws IOException
    {
        ExternalLogger.i(context, "createIfNotExists:"  + describeFile(f));
        if (f != null && !f.exists())
        {
            File parentDirectory = f.getParentFile();
            ExternalLogger.i(context, "createIfNotExists - file:"  + describeFile(f) + " \nparent:" + describeFile(parentDirectory));
            if (parentDirectory != null)
            {
                if (!parentDirectory.exists())
                {
                    parentDirectory.mkdirs();
                    ExternalLogger.i(context, "createIfNotExists - directory:" + describeFile(parentDirectory) + " created");
                }
            }
            f.createNewFile();
            ExternalLogger.i(context, "createIfNotExists - file:" + describeFile(f) + " created");
        }
        else
            ExternalLogger.i(context, "createIfNotExists - file:" + describeFile(f) + " already exists " );
        return f;
    }

    private static boolean isMediaDocument(Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Reads the whole file, regenerates the key and decrypts in one doFinal; returns null when the
     * cipher cannot be created or decryption fails, for example on a padding mismatch.
     */
    public static byte[] decryptFileToBytes(Context c, File source, String cipherAlgorithm)
    {
        return decryptBytes(c, generateKeyBytes(c, cipherAlgorithm), cipherAlgorithm, readBytesFromFile(c, source));
    }

    /**
     * Lists matching files through the library, optionally including subdirectories, and deletes
     * each; a failed delete is logged as a warning and the loop continues.
     */
    public static void deleteFilesWithExtensions(Context c, File sourceDirectory, String[] extensions, boolean recursive)
    {
        Collection<File> files = org.apache.commons.io.FileUtils.listFiles(sourceDirectory, extensions, recursive);
        for (File f : files)
            if (!f.delete())
                ExternalLogger.w(c, logTag, f.getAbsolutePath() + " was not deleted.");
    }

    /**
     * A null stream writes nothing and leaves dest untouched; otherwise the stream is read to its
     * end and closed before encryption.
     */
    public static void encryptStreamToFile(Context c, InputStream is, File dest, String cipherAlgorithm)
    {
        if (is != null)
        {
            byte[] streamBytes = readStreamToBytes(c, is);
            encryptBytesToFile(c, streamBytes, dest, cipherAlgorithm);
        }
    }

    /**
     * Returns the text after the last dot only when that dot lies after the last forward or back
     * slash. For "a/b.txt" the dot at 3 follows the slash at 1 and gives "txt"; for "dir.d/file"
     * the dot at 3 precedes the slash at 5 and gives null; a trailing dot gives an empty string;
     * null or blank input gives null.
     */
    public static String getExtensionFromPath(String path)
    {
        String extension = null;
        if (!StringUtils.isNullOrWhiteSpace(path))
        {
            int dotPosition = path.lastIndexOf('.');
            int startOfLastDirectory = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            if (dotPosition > startOfLastDirectory)
                extension = path.substring(dotPosition + 1);
        }
        return extension;
    }

    /**
     * Resolves a URI to a local path for document URIs from the external storage, downloads and
     * media providers, for plain content URIs and for file URIs. Null means no path was found, so
     * the content has to be read through the resolver.
     */
    @SuppressLint("NewApi")
    public static String getPathFromUriV2(Context c, Uri uri)
    {
        String path = null;
        boolean isDocument = DocumentsContract.isDocumentUri(c, uri);
        if (isDocument)
        {
            if (isExternalStorageDocument(uri))
            {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                // Only the primary volume is recognised, and it returns null; a document on any
                // other volume also ends with null.
                if ("primary".equalsIgnoreCase(split[0]))
                    return null;
            }
            else if (isDownloadsDocument(uri))
            {
                String id = DocumentsContract.getDocumentId(uri);
                // Ids with the raw: prefix already carry a path, so the four-character prefix is
                // stripped and the rest returned.
                if (id.startsWith("raw:"))
                    return id.substring(4);
                try
                {
                    // Other ids are treated as numeric row ids in the public downloads table; a
                    // non-numeric id raises NumberFormatException and leaves the path null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    path = getDataColumn(c, contentUri, null, null);
                }
                catch (NumberFormatException e)
                {
                    path = null;
                }
            }
            else if (isMediaDocument(uri))
            {
                String docId = DocumentsContract.getDocumentId(uri);
                // Media document ids have the form type:id; for example image:42 selects the
                // images collection and queries _id=42.
                String[] split = docId.split(":");
                String type = split[0];

                Uri contentUri = null;
                if ("image".equals(type))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(type))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(type))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                String selection = "_id=?";
                String[] selectionArgs = { split[1] };
                path = getDataColumn(c, contentUri, selection, selectionArgs);
            }
        }
        else if ("content".equalsIgnoreCase(uri.getScheme()))
        {
            // For this authority the last path segment is returned as the path without any query.
            if (isGooglePhotosUri(uri))
                return uri.getLastPathSegment();
            path = getDataColumn(c, uri, null, null);
        }
        else if ("file".equalsIgnoreCase(uri.getScheme()))
            path = uri.getPath();
        return path;
    }

    /**
     * Returns the full file contents, or null if the file cannot be opened. A read error is logged
     * and the bytes read before it are returned, so a short array need not mean a short file.
     */
    public static byte[] readBytesFromFile(Context c, File source)
    {
        byte[] streamBytes = null;
        BufferedInputStream sis = null;
        try
        {
            sis = new BufferedInputStream(new FileInputStream(source));
        }
        catch (FileNotFoundException e)
        {
            ExternalLogger.ex(c, logTag, "File Not Found Exception", e);
        }
        if (sis != null)
        {
            ByteArrayOutputStream dos = new ByteArrayOutputStream();
            int current = 0;
            byte[] bb = new byte[1024];
            try
            {
                while ((current = sis.read(bb)) != -1)
                {
                    dos.write(bb, 0, current);
                }
            }
            catch (IOException e)
            {
                ExternalLogger.ex(c, logTag, "IO Exception reading streams", e);
            }
            streamBytes = dos.toByteArray();
            try
            {
                dos.close();
                sis.close();
            }
            catch (IOException e)
            {
                ExternalLogger.ex(c, logTag, "IO Exception closing streams", e);
            }
        }
        return streamBytes;
    }

    /**
     * Overwrites dest with streamBytes in 1 KB chunks. If dest cannot be opened the error is
     * logged, the loop still runs but writes nothing, and no exception reaches the caller.
     */
    public static void writeBytesToFile(Context c, File dest, byte[] streamBytes)
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(dest);
        }
        catch (FileNotFoundException e)
        {
            ExternalLogger.ex(c, logTag, "File not found on decryption", e);
        }
        ByteArrayInputStream dis = new ByteArrayInputStream(streamBytes);
        try
        {
            int current = 0;
            byte[] bb = new byte[1024];
            while ((current = dis.read(bb)) != -1)
            {
                if (fos != null)
                    fos.write(bb, 0, current);
            }
        }
        catch (IOException e)
        {
            ExternalLogger.ex(c, logTag, "IO Exception on encrypting streams", e);
        }
        if (fos != null)
        {
            try
            {
                fos.close();
            }
            catch (IOException e)
            {
                ExternalLogger.ex(c, logTag, "IO Exception on closing streams", e);
            }
        }
    }

    /**
     * Reads the stream fully, has ImageUtils scale it to the target size and encrypts the scaled
     * bytes into dest; a null stream does nothing.
     */
    public static void writeEncryptedImageStreamToFile(Context c, InputStream is, File dest, String cipherAlgorithm, int targetWidth, int targetHeight)
    {
        if (is != null)
        {
            byte[] streamBytes = readStreamToBytes(c, is);
            byte[] scaledBytes = ImageUtils.generateScaledBytes(streamBytes, targetHeight, targetWidth);
            encryptBytesToFile(c, scaledBytes, dest, cipherAlgorithm);
        }
    }

    /**
     * Scales first, then has ImageUtils apply the orientation to the scaled bytes, and encrypts
     * the result into dest.
     */
    public static void writeEncryptedImageStreamToFileAndCorrectOrientation(Context c, InputStream is, File dest, String cipherAlgorithm, int targetWidth, int targetHeight, int orientation)
    {
        if (is != null)
        {
            byte[] streamBytes = readStreamToBytes(c, is);
            byte[] scaledBytes = ImageUtils.generateScaledBytes(streamBytes, targetHeight, targetWidth);
            byte[] correctedBytes = ImageUtils.correctOrientation(scaledBytes, orientation);
            encryptBytesToFile(c, correctedBytes, dest, cipherAlgorithm);
        }
    }

    /**
     * Unencrypted counterpart of writeEncryptedImageStreamToFile, writing the scaled bytes through
     * writeBytesToFile.
     */
    public static void writeImageStreamToFile(Context c, InputStream is, File dest, int targetWidth, int targetHeight)
    {
        if (is != null)
        {
            byte[] streamBytes = readStreamToBytes(c, is);
            byte[] scaledBytes = ImageUtils.generateScaledBytes(streamBytes, targetHeight, targetWidth);
            writeBytesToFile(c, dest, scaledBytes);
        }
    }

    /**
     * Scales, then corrects orientation, then writes the bytes without encryption.
     */
    public static void writeImageStreamToFileAndCorrectOrientation(Context c, InputStream is, File dest, int targetWidth, int targetHeight, int orientation)
    {
        if (is != null)
        {
            byte[] streamBytes = readStreamToBytes(c, is);
            byte[] scaledBytes = ImageUtils.generateScaledBytes(streamBytes, targetHeight, targetWidth);
            byte[] correctedBytes = ImageUtils.correctOrientation(scaledBytes, orientation);
            writeBytesToFile(c, dest, correctedBytes);
        }
    }

    /**
     * Copies the stream to dest unchanged through a full in-memory buffer; readStreamToBytes
     * closes the stream.
     */
    public static void writeImageStreamToFile(Context c, InputStream is, File dest)
    {
        if (is != null)
        {
            byte[] streamBytes = readStreamToBytes(c, is);
            writeBytesToFile(c, dest, streamBytes);
        }
    }

    /**
     * Encrypts bytes into dest by pulling them through a CipherInputStream, which applies the
     * final block and padding once the source is exhausted. dest is opened, and so truncated,
     * before the cipher is looked up, so a missing cipher leaves an empty file.
     */
    private static void encryptBytesToFile(Context c, byte[] bytes, File dest, String cipherAlgorithm)
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(dest);
        }
        catch (FileNotFoundException e)
        {
            ExternalLogger.ex(c, logTag, "File not found on decryption", e);
        }
        Cipher c2 = getCipher(c, cipherAlgorithm);
        if (c2 == null)
            return;
        try
        {
            // The key is regenerated here rather than passed in, matching the separate derivation
            // in decryptFileToBytes.
            c2.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(generateKeyBytes(c, cipherAlgorithm), cipherAlgorithm));
        }
        catch (InvalidKeyException e)
        {
            ExternalLogger.ex(c, logTag, "Invalid Key on Initialisation", e);
        }
        CipherInputStream cis = new CipherInputStream(new ByteArrayInputStream(bytes), c2);
        try
        {
            int current = 0;
            byte[] bb = new byte[1024];
            // Chunks from a CipherInputStream can be shorter than the buffer and need not line up
            // with the input, so only current bytes are written each time.
            while ((current = cis.read(bb)) != -1)
            {
                if (fos != null)
                    fos.write(bb, 0, current);
            }
        }
        catch (IOException e)
        {
            ExternalLogger.ex(c, logTag, "IO Exception on encrypting streams", e);
        }
        try
        {
            cis.close();
            if (fos != null)
                fos.close();
        }
        catch (IOException e)
        {
            ExternalLogger.ex(c, logTag, "IO Exception on closing streams", e);
        }
    }

    private static boolean isExternalStorageDocument(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Drains the stream into memory and closes it, so the caller must not reuse the stream
     * afterwards. On a read error the bytes collected so far are returned.
     */
    private static byte[] readStreamToBytes(Context c, InputStream is)
    {
        ByteArrayOutputStream dos = new ByteArrayOutputStream();
        int current = 0;
        byte[] bb = new byte[1024];
        try
        {
            while ((current = is.read(bb)) != -1)
            {
                dos.write(bb, 0, current);
            }
        }
        catch (IOException e)
        {
            ExternalLogger.ex(c, logTag, "IO Exception on reading streams", e);
        }
        byte[] streamBytes = dos.toByteArray();
        try
        {
            is.close();
            dos.close();
        }
        catch (IOException e)
        {
            ExternalLogger.ex(c, logTag, "IO Exception on closing streams", e);
        }
        return streamBytes;
    }

    /**
     * Builds a key spec from keyBytes and runs the whole ciphertext through one doFinal; returns
     * null if the cipher cannot be created or doFinal fails.
     */
    private static byte[] decryptBytes(Context c, byte[] keyBytes, String cipherAlgorithm, byte[] cipherBytes)
    {
        byte[] c2bytes = null;
        SecretKeySpec sks = new SecretKeySpec(keyBytes, cipherAlgorithm);
        Cipher c2 = getCipher(c, cipherAlgorithm);
        if (c2 != null)
        {
            try
            {
                c2.init(Cipher.DECRYPT_MODE, sks);
            }
            catch (InvalidKeyException e)
            {
                ExternalLogger.ex(c, logTag, "Invalid Key on Initialisation", e);
            }
            c2bytes = doCipherFinal(c, c2, cipherBytes);
        }
        return c2bytes;
    }

    /**
     * Returns null instead of throwing when the transformation or its padding is unknown; every
     * caller checks for null before using the cipher.
     */
    private static Cipher getCipher(Context c, String cipherAlgorithm)
    {
        Cipher c2 = null;
        try
        {
            c2 = Cipher.getInstance(cipherAlgorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            ExternalLogger.ex(c, logTag, "No such algorithm: " + cipherAlgorithm, e);
        }
        catch (NoSuchPaddingException e)
        {
            ExternalLogger.ex(c, logTag, "Bad Padding on Alogrithm Instantiation", e);
        }
        return c2;
    }

    /**
     * Block-size and padding errors, as a wrong key or truncated data would cause, are logged and
     * turn into a null result.
     */
    private static byte[] doCipherFinal(Context c, Cipher c2, byte[] cipherBytes)
    {
        byte[] c2bytes = null;
        try
        {
            c2bytes = c2.doFinal(cipherBytes);
        }
        catch (IllegalBlockSizeException e)
        {
            ExternalLogger.ex(c, logTag, "IllegalBlockSizeException", e);
        }
        catch (BadPaddingException e)
        {
            ExternalLogger.ex(c, logTag, "Bad Padding on Alogrithm Processing", e);
        }
        return c2bytes;
    }

    private static boolean isDownloadsDocument(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Queries only the _data column and returns it from the first row, or null if there is no
     * cursor or no row. Unlike getPathFromUri, a missing column throws IllegalArgumentException
     * from getColumnIndexOrThrow; the cursor is closed in every case.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = { column };
        try
        {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst())
            {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Formats a file for log messages as its absolute path plus directory and existence flags, or
     * "null".
     */
    private static String describeFile(File file)
    {
        if (file == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        sb.append(file.getAbsolutePath());
        sb.append(" isDirectory:");
        sb.append(file.isDirectory());
        sb.append(" exists:");
        sb.append(file.exists());
        return sb.toString();
    }
}

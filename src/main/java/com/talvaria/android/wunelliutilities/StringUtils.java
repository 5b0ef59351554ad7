/*
 * Static helpers for turning streams into strings or bytes, gzip compression and decompression,
 * splitting and joining delimited text, day-of-month suffixes and looking up string resources by
 * name. The stream methods log failures through ExternalLogger and return null or partial data
 * instead of throwing. The exception is a null stream, which is rejected with
 * IllegalArgumentException.
 */
package com.talvaria.android.wunelliutilities;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StringUtils {

    private static final String logTag = StringUtils.class.getSimpleName();

    /**
     * Substituted whenever a caller passes a null, empty or blank encoding.
     */
    public static final String DEFAULT_STREAM_ENCODING = "UTF-8";

    public static String convertStreamToString(Context context, InputStream stream, String encoding) {

        String result = null;

        if (stream == null) {
            throw new IllegalArgumentException("Null Stream");
        }

        if (isNullOrWhiteSpace(encoding))
            encoding = DEFAULT_STREAM_ENCODING;

        try {

            // readLine strips line terminators and the lines are appended back to back, so "a", a
            // newline, then "b" comes out as "ab". The reader's buffer holds 8 characters.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding), 8);
            StringBuilder sb = new StringBuilder(0);
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            // Closes the caller's stream on success; on any exception the method logs and returns
            // null instead.
            stream.close();
            result = sb.toString();

        } catch (IOException ioe) {

            ExternalLogger.e(context, logTag, "IO Exception on HTTP Content Conversion " + ioe.toString());

        } catch (Exception e) {

            ExternalLogger.e(context, logTag, "Buffer Error whilst converting result " + e.toString());

        }

        return result;

    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. On an IOException it logs and
     * returns whatever bytes arrived before the error. The stream is left open.
     */
    public static byte[] convertStreamToByteArray(Context c, InputStream stream) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;

        try {

            while ((len = stream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }

        } catch (IOException ioe) {

            ExternalLogger.ex(c, logTag, "Error reading from stream", ioe);

        }

        return baos.toByteArray();

    }

    /**
     * Gzips the string's bytes in the given encoding. Returns null if the encoding is unknown or
     * writing fails.
     */
    public static byte[] createCompressedByteArray(Context context, String obj, String encoding) {

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(obj.length());
        GZIPOutputStream zipStream = null;
        byte[] result = null;

        try {
            zipStream = new GZIPOutputStream(byteStream);
            zipStream.write(obj.getBytes(encoding));
            // Must come before toByteArray: closing finishes the gzip stream and writes its
            // trailer, and without the trailer the bytes would not decompress.
            zipStream.close();
            result = byteStream.toByteArray();
            byteStream.close();
        } catch (UnsupportedEncodingException ue) {

            ExternalLogger.ex(context, logTag, "Encoding Exception on Creating Zipped Stream", ue);

        } catch (IOException ioe) {

            ExternalLogger.ex(context, logTag, "IO Exception on Creating Zipped Stream", ioe);

        }

        return result;

    }

    /**
     * Splits with String.split, so the delimiter is a regular expression ("." or "|" need
     * escaping) and trailing empty fields are dropped: "a,b,," with "," gives [a, b]. A null input
     * gives null; otherwise the result is a modifiable ArrayList.
     */
    public static List<String> csvToStringList(String values, String delimiter) {

        List<String> result = null;

        if (values != null) {
            String[] splitValues = values.split(delimiter);
            result = new ArrayList<String>(Arrays.asList(splitValues));
        }

        return result;

    }

    /**
     * Reads the gzip stream fully into memory and decodes it as UTF-8. If the gzip header cannot
     * be read, the result is null. A read error mid-stream still decodes the bytes obtained so
     * far.
     */
    public static String decompressStream(Context context, InputStream stream, String encoding) {

        String result = null;

        if (stream == null) {
            throw new IllegalArgumentException("Null Stream");
        }

        if (isNullOrWhiteSpace(encoding))
            encoding = DEFAULT_STREAM_ENCODING;


        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        GZIPInputStream zipStream = null;

        try {
            zipStream = new GZIPInputStream(stream);
        } catch (IOException e) {
            ExternalLogger.ex(context, logTag, "Cannot Create GZIP Stream Encoding Type", e);
        }

        if (zipStream != null) {

            try {

                byte[] buffer = new byte[16 + 1];
                int len = 0;

                while ((len = zipStream.read(buffer)) > 0) {
                    byteStream.write(buffer, 0, len);
                }

            } catch (IOException e) {
                ExternalLogger.ex(context, logTag, "IO Exception on Reading GZip Stream", e);
            }

            try {
                zipStream.close();
                byteStream.close();
            } catch (IOException e) {
                ExternalLogger.ex(context, logTag, "IO Exception on closing Streams", e);
            }

            try {
                result = new String(byteStream.toByteArray(), DEFAULT_STREAM_ENCODING);
            } catch (UnsupportedEncodingException e) {
                ExternalLogger.ex(context, logTag, "Unknown Encoding Type", e);
            }

        }

        // make sure the result ends with a closing brace
        if (result != null && !result.isEmpty() && !result.substring(result.length() - 1).equalsIgnoreCase("}")) {
            // Appends a brace when the text ends in any other character, so {"a":1 becomes
            // {"a":1}. Null and empty results pass through unchanged.
            result += "}";
        }

        return result;

    }

    /**
     * 11 to 13 take "th". Otherwise the last digit decides: 1, 21 and 31 give "st", 2 and 22 give
     * "nd", 3 and 23 give "rd", and 12 or 30 give "th".
     */
    public static String getDayNumberSuffix(int day) {

        String result = "th";

        if (day >= 11 && day <= 13) {
            return "th";
        }

        switch (day % 10) {
            case 1:
                result = "st";
                break;
            case 2:
                result = "nd";
                break;
            case 3:
                result = "rd";
                break;
            default:
                result = "th";
                break;
        }

        return result;

    }

    /**
     * Resolves a string resource by its name in the app's own package. Returns an empty string
     * when the context is null, the name is blank or no resource matches (identifier 0). Calling
     * with no extra arguments passes an empty array, not null, so the formatting overload is used.
     */
    public static String getStringByName(Context context, String name, Object... params) {

        String result = "";

        if (context != null && !isNullOrWhiteSpace(name)) {

            String packageName = context.getPackageName();
            int resource = context.getResources().getIdentifier(name, "string", packageName);

            if (params == null) {

                if (resource != 0) {

                    result = context.getString(resource);

                }

            } else {

                if (resource != 0) {

                    result = context.getString(resource, params);

                }

            }

        }

        return result;
    }

    /**
     * trim removes every character up to U+0020, so a string of only tabs or newlines also counts
     * as blank.
     */
    public static boolean isNullOrWhiteSpace(String source) {
        return (source == null || source.isEmpty() || source.trim().equalsIgnoreCase("") || source.length() == 0);

    }

    /**
     * Appends the separator after every element, then deletes the last single character: ["a","b"]
     * with "," builds "a,b," and returns "a,b". An empty array gives "".
     */
    public static String joinArrayWithSeparator(String[] array, String separator) {

        StringBuilder result = new StringBuilder(0);

        for (String val : array) {
            result.append(val);
            result.append(separator);
        }

        if (result.length() > 1) {
            result.deleteCharAt(result.length() - 1);
        }

        return result.toString();

    }

    public static String joinDoubleListWithSeparator(List<Double> myList, String separator){

        String[] stringList = new String[myList.size()];

        int i = 0;
        // String.valueOf turns a null element into "null"; [1.5, 2.0] with "," becomes "1.5,2.0".
        for (Double l : myList) {
            stringList[i++] = String.valueOf(l);
        }

        return StringUtils.joinArrayWithSeparator(stringList, separator);

    }

    public static String joinIntegerListWithSeparator(List<Integer> myList, String separator){

        String[] stringList = new String[myList.size()];

        int i = 0;
        for (Integer l : myList) {
            stringList[i++] = String.valueOf(l);
        }

        return StringUtils.joinArrayWithSeparator(stringList, separator);

    }

    public static String joinListWithSeparator(List<String> myList, String separator) {
        String[] values = myList.toArray(Empty.stringArray);
        return StringUtils.joinArrayWithSeparator(values, separator);
    }


    /**
     * Null gives null and an empty list gives "size = 0". Otherwise each element's toString, or
     * "null", goes on its own line.
     */
    public static String listToString(List<?> myList) {

        String result = null;

        if (myList != null) {

            result = "size = 0";

            if (myList.size() != 0) {

                StringBuilder sb = new StringBuilder(0);

                for (Object o : myList) {

                    if (sb.length() > 0) {
                        sb.append("\n");
                    }

                    sb.append(o == null ? "null" : o.toString());

                }

                result = sb.toString();

            }

        }

        return result;

    }

    /**
     * Removes at most one slash: "a//" becomes "a/".
     */
    public static String removeTrailingSlash(String uri) {

        if (uri.endsWith("/")) {

            uri = uri.substring(0, uri.length() - 1);

        }

        return uri;

    }


}

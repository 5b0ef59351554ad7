/*
 * Carries the outcome of an HTTP request: status code, headers, any exception and a body held
 * either as a live stream or as bytes. getBytes drains the stream once into a byte array and drops
 * the stream, after which getStream hands out a fresh ByteArrayInputStream over those bytes on
 * every call. setStream discards earlier bytes, so the most recent call decides the body.
 */
package com.talvaria.android.wunelliutilities;

import com.talvaria.android.vanguard.utils.Header;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HTTPRequestResult
{
    private static final Header[] EMPTY_HEADERS = new Header[0];
    private InputStream stream;
    private Exception exception;
    private Header[] headers;
    private byte[] bytes;
    private int statusCode;

    /**
     * If reading the stream fails, an empty array is returned and the stream field stays set, so a
     * later call reads from it again.
     */
    public byte[] getBytes()
    {
        if (stream != null)
        {
            try
            {
                bytes = IOUtils.toByteArray(stream);
                stream = null;
            }
            catch (IOException e)
            {
                return Empty.byteArray;
            }
        }
        return bytes;
    }

    public Exception getException()
    {
        return exception;
    }

    public Header[] getHeaders()
    {
        return headers;
    }

    /**
     * Case-sensitive exact match on the name; returns the first matching header's value, or null.
     */
    public String getResponseHeader(String name)
    {
        if (headers == null)
            return null;
        for (Header header : headers)
        {
            if (header.getName().equals(name))
                return header.getValue();
        }
        return null;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public InputStream getStream()
    {
        // Before getBytes has run this returns the live stream itself, and reading it consumes the
        // body that getBytes would otherwise buffer.
        if (stream != null)
            return stream;
        if (bytes != null)
            return new ByteArrayInputStream(bytes);
        return null;
    }

    public void setException(Exception exception)
    {
        this.exception = exception;
    }

    public void setHeaders(Header[] headers)
    {
        this.headers = headers;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public void setStream(InputStream stream)
    {
        this.stream = stream;
        bytes = null;
    }

    public void setHeaders(Map<String, String> headerMap)
    {
        List<Header> headers = new ArrayList<Header>(0);
        for (String headerName : headerMap.keySet())
        {
            String headerValue = headerMap.get(headerName);
            headers.add(new Header(headerName, headerValue));
        }
        // Passing the zero-length array lets toArray allocate one of the right size; an empty map
        // yields an empty array.
        this.headers = headers.toArray(EMPTY_HEADERS);
    }
}

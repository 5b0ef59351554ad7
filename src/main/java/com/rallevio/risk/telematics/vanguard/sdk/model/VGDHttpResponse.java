package com.rallevio.risk.telematics.vanguard.sdk.model;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Response;

/**
 *
 * HTTP VGDHttpResponse object obtained from the server
 *
 */
public class VGDHttpResponse {
    private String url;
    private int statusCode;
    private String mimeType;
    private Map<String, String> headers;
    private byte[] body;

    private VGDHttpResponse(final String url,
                       final int statusCode,
                       final Map<String, String> headers,
                       final String mimeType,
                       final byte[] body) {
        this.url = url;
        this.statusCode = statusCode;
        this.headers = headers;
        this.mimeType = mimeType;
        this.body = body;
    }

    /**
     * Creates an VGDHttpResponse from the response retrieved from the server
     *
     * @param url      the requested url
     * @param response the response from the server
     * @param body     the response body
     * @return the mapped response
     */
    public static VGDHttpResponse responseFrom(final String url,
                                          final Response response,
                                          final byte[] body) {
        // The mime type is the raw Content-Type header and is null when the header is absent.
        return new VGDHttpResponse(url,
                                   response.code(),
                                   headersToMap(response.headers()),
                                   response.header("Content-Type"),
                                   body);
    }

    /**
     * Header names are keys, so when a header is repeated only its last value is kept. A null
     * Headers gives an empty map.
     */
    private static Map<String, String> headersToMap(final Headers headers) {
        final Map<String, String> headerMaps = new HashMap<>(0);
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                headerMaps.put(headers.name(i), headers.value(i));
            }
        }
        return headerMaps;
    }

    /**
     * <p>
     * Getter for the field <code>url</code>. This is the requested URL
     * </p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getUrl() {
        return url;
    }

    /**
     * <p>
     * Setter for the field <code>url</code>.
     * </p>
     *
     * @param url a URL string
     */
    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * <p>
     * Getter for the field <code>statusCode</code>.
     * </p>
     *
     * @return a int.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * <p>
     * Setter for the field <code>statusCode</code>.
     * </p>
     *
     * @param statusCode a int.
     */
    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * <p>
     * Getter for the field <code>mimeType</code>.
     * </p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getMIMEType() {
        return mimeType;
    }

    /**
     * <p>
     * Setter for the field <code>mimeType</code>.
     * </p>
     *
     * @param mimeType a {@link java.lang.String} object.
     */
    public void setMIMEType(final String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * <p>
     * Getter for the field <code>headers</code>.
     * </p>
     *
     * @return a {@link java.util.Map} object.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * <p>
     * Setter for the field <code>headers</code>.
     * </p>
     *
     * @param headers a {@link java.util.Map} object.
     */
    public void setHeaders(final Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * <p>
     * Getter for the field <code>body</code>.
     * </p>
     *
     * @return an array of byte.
     */
    public byte[] getBody() {
        return this.body;
    }

    /**
     * <p>
     * Setter for the field <code>body</code>.
     * </p>
     *
     * @param body an array of byte.
     */
    public void setBody(final byte[] body) {
        this.body = body;
    }

}

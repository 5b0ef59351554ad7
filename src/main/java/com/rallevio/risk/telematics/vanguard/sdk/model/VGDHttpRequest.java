package com.rallevio.risk.telematics.vanguard.sdk.model;

import android.content.Context;

import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HTTP VGDHttpRequest object to be posted to the server
 * Can handle multipart data.
 */
public class VGDHttpRequest implements Serializable {

    private static final long serialVersionUID = 3455892176538865707L;

    /**
     * Used as the timeout in seconds by the four-argument constructor, so the default is 20000
     * seconds, despite the "SOCKET" name.
     */
    public static final int DEFAULT_TIMEOUT_SOCKET = 20000;

    private int timeoutInSeconds;

    private String uri;
    private Method method;
    private Map<String, String> headers;
    private byte[] body;

    private List<VGDMultipartData> multipartData;


    /**
     * <p>
     * Constructor for VGDHttpRequest.
     * </p>
     *
     * @param method a {@link Method} object.
     * @param uri    a {@link String} object.
     * @param headers a {@link Map} object.
     * @param body   an array of byte.
     */
    public VGDHttpRequest(Method method, String uri, Map<String, String> headers, byte[] body) {
        this.method = method;
        this.uri = uri;
        this.headers = headers;
        this.body = body;
        // Requests built without an explicit timeout get DEFAULT_TIMEOUT_SOCKET.
        this.timeoutInSeconds = VGDHttpRequest.DEFAULT_TIMEOUT_SOCKET;
    }

    public VGDHttpRequest(Method method, String uri, Map<String,String> headers, byte[] body, int timeoutInSeconds) {
        this.method = method;
        this.uri = uri;
        this.headers = headers;
        this.body = body;
        this.timeoutInSeconds = timeoutInSeconds;
    }


    /**
     * <p>
     * Getter for the field <code>method</code>.
     * </p>
     *
     * @return a {@link Method} object.
     */
    public Method getMethod() {
        return method;
    }

    /**
     * <p>
     * Setter for the field <code>method</code>.
     * </p>
     *
     * @param method a {@link Method} object.
     */
    public void setMethod(final Method method) {
        this.method = method;
    }

    /**
     * <p>
     * Getter for the field <code>uri</code>.
     * </p>
     *
     * @return a {@link String} object.
     */
    private String getUri() {
        return uri;
    }

    /**
     * <p>
     * Setter for the field <code>uri</code>.
     * </p>
     *
     * @param uri a {@link String} object.
     */
    public void setUri(final String uri) {
        this.uri = uri;
    }

    /**
     * <p>
     * Getter for the field <code>headers</code>.
     * </p>
     *
     * @return a {@link Map} object.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * <p>
     * Setter for the field <code>headers</code>.
     * </p>
     *
     * @param headers a {@link Map} object.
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
        return body;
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

    /**
     * <p>
     * Getter for the field <code>multipartData</code>.
     * </p>
     *
     * @return a {@link List} object.
     */
    public List<VGDMultipartData> getVGDMultipartData() {
        return multipartData;
    }

    /**
     * <p>
     * Setter for the field <code>multipartData</code>.
     * </p>
     *
     * @param multipartData a {@link List} object.
     */
    public void setVGDMultipartData(final List<VGDMultipartData> multipartData) {
        this.multipartData = multipartData;
    }

    public int getTimeoutInSeconds() {
        return timeoutInSeconds;
    }

    public void setTimeoutInSeconds(int timeoutInSeconds) {
        this.timeoutInSeconds = timeoutInSeconds;
    }

    /**
     * Returns the URL of the request
     * Resulting URL will be in the format of: 'protocol://host[:port]/uri'
     *
     * @return a {@link String} object.
     */
    public String getUrl(Context context) {

        String baseUrl;

        // HttpRequest has the full URI embedded. At this point we do not even change the path.
        if (getUri().toLowerCase().startsWith("http")) {
            return getUri();
        }

        else {

            baseUrl = SettingsUtils.getServiceBaseUrl(context);


            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                throw new IllegalArgumentException("Missing base service url");
            }

            if (StringUtils.isNullOrWhiteSpace(getUri())) {
                throw new IllegalArgumentException("Missing rest service uri");
            }

            final URL baseUrlInstance;
            try {
                baseUrlInstance = new URL(baseUrl);
            } catch (final MalformedURLException e) {
                throw new IllegalArgumentException("Invalid hostname");
            }

            String url;
            // getPort returns -1 when the base URL has no explicit port, so the port segment is
            // left out rather than printed as ":-1".
            if (baseUrlInstance.getPort() == -1) {
                url = String.format(
                        LocaleUtils.getLocale(),
                        "%s://%s/%s",
                        baseUrlInstance.getProtocol(),
                        baseUrlInstance.getHost(),
                        getUri()
                );
            } else {
                url = String.format(
                        LocaleUtils.getLocale(),
                        "%s://%s:%d/%s",
                        baseUrlInstance.getProtocol(),
                        baseUrlInstance.getHost(),
                        baseUrlInstance.getPort(),
                        getUri()
                );
            }

            return url;

        }

    }

    public enum Method {
        POST,
        PUT,
        GET,
        HEAD,
        OPTIONS,
        CONNECT,
        TRACE,
        DELETE;

        @SuppressWarnings("HardCodedStringLiteral")
        public static Method from(final String method) {
            for (final Method type : values()) {
                if (type.name().equals(method))
                    return type;
            }
            return null;
        }
    }

}

/*
 * A VGDHttpRequest fixed to the POST method; the URI, headers and body pass straight through to
 * the parent constructor.
 */
package com.rallevio.risk.telematics.vanguard.sdk.model;

import java.util.Map;

public class VGDHttpPostRequest extends VGDHttpRequest {
    public VGDHttpPostRequest(String uri,
                              Map<String, String> headers,
                              byte[] body) {
        super(Method.POST, uri, headers, body);
    }
}

/*
 * Wraps a single OkHttp multipart part, built once in the constructor and read through getPart.
 * The file constructor guesses the content type from the file extension. The others take an
 * explicit MIME type and send a file, byte array or string, with or without a filename, or a plain
 * name and value form field.
 */
package com.rallevio.risk.telematics.vanguard.sdk.model;

import android.webkit.MimeTypeMap;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class VGDMultipartData {

    private final MultipartBody.Part part;

    public VGDMultipartData(String name, File file) {
        String path = file.getPath();
        // The variable holds the file extension, not a mime type. If the extension is unknown,
        // type is null and the part is sent without a content type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        RequestBody requestFile = RequestBody.create(type != null ? MediaType.parse(type) : null, file);
        this.part = MultipartBody.Part.createFormData(name, file.getName(), requestFile);
    }

    public VGDMultipartData(String paramName, String mimeType, File asset) {
        // OkHttp's MediaType.parse returns null for a malformed MIME string, so the part is then
        // sent without a content type instead of failing.
        RequestBody requestBody = RequestBody.create(MediaType.parse(mimeType), asset);
        this.part = MultipartBody.Part.createFormData(paramName, asset.getName(), requestBody);
    }

    public VGDMultipartData(String paramName, String mimeType, String filename, byte[] data) {
        this.part = MultipartBody.Part.createFormData(paramName, filename, RequestBody.create(MediaType.parse(mimeType), data));
    }

    public VGDMultipartData(String paramName, String mimeType, String data) {
        // Passing a null filename makes the part a plain form field rather than a file upload in
        // the Content-Disposition header.
        this.part = MultipartBody.Part.createFormData(paramName, null, RequestBody.create(MediaType.parse(mimeType), data));
    }

    public VGDMultipartData(String paramName, String mimeType, byte[] data) {
        this.part = MultipartBody.Part.createFormData(paramName, null, RequestBody.create(MediaType.parse(mimeType), data));
    }

    public VGDMultipartData(String name, String value) {
        // Simple text field with no content type set.
        this.part = MultipartBody.Part.createFormData(name, value);
    }

    public MultipartBody.Part getPart() {
        return part;
    }
}

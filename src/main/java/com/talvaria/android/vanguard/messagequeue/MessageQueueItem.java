/*
 * A queued HTTP request held as one database row. toContentValues writes the fields to the columns
 * "_id" and "a" through "i", and the Cursor constructor reads them back using the same mapping.
 * Headers are kept as a JSON object whose "headers" array holds one {headerKey, headerValue}
 * object per header; this is stored as text in column "d" and flattened into a map by getHeaders.
 * Expected response codes are a comma-separated string that hasResponseCode checks.
 */
package com.talvaria.android.vanguard.messagequeue;

import android.content.ContentValues;
import android.database.Cursor;

import com.talvaria.android.wunelliutilities.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused"})
public class MessageQueueItem implements MessageQueueService.MessageQueueRequest {

    // Boxed so that a new item has no id; toContentValues then leaves "_id" out.
    private Integer id;
    private int userId;
    private String path;
    private String method;
    // Takes the shape {"headers":[{"headerKey":"k","headerValue":"v"}]}.
    private JSONObject headers;
    private String request;
    private int retriedCount;
    private long expires;
    private long created;
    // A comma-separated list, for example "200, 204"; spaces around the codes are trimmed when
    // checked.
    private String expectedResponseCodes;

    protected MessageQueueItem() {
    }

    private String getExpectedResponseCodes() {
        return expectedResponseCodes;
    }

    // Creates the object and the array on first use. A repeated key is added again as another
    // entry and does not replace the earlier one.
    protected void addHeader(String key, String value) throws JSONException {
        if (headers == null) {
            headers = new JSONObject();
        }

        if (!headers.has("headers")) {
            headers.put("headers", new JSONArray());
        }

        JSONObject header = new JSONObject();
        header.put("headerKey", key);
        header.put("headerValue", value);

        headers.getJSONArray("headers").put(header);
    }

    @Override
    public long getCreated() {
        return created;
    }

    @Override
    public long getExpires() {
        return expires;
    }

    @Override
    public HashMap<String, String> getHeaders() throws JSONException {
        // If two entries share a key, the later one wins: two "accept" entries leave only the
        // second value.
        final HashMap<String, String> headerMap = new HashMap<>(0);

        // With no header object at all, an empty map is returned.
        if (headers != null) {
            final JSONArray headerArray = headers.getJSONArray("headers");

            if (headerArray != null) {
                for (int index = 0; index < headerArray.length(); index++) {
                    final JSONObject headerData = headerArray.getJSONObject(index);

                    // Entries missing either key are skipped.
                    if (headerData != null &&
                            headerData.has("headerKey") &&
                            headerData.has("headerValue")) {
                        headerMap.put(headerData.getString("headerKey"), headerData.getString("headerValue"));
                    }
                }
            }
        }

        return headerMap;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getMethod() {
        return this.method;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public String getRequest() {
        return this.request;
    }

    @Override
    public int getRetriedCount() {
        return this.retriedCount;
    }

    @Override
    public int getUserId() {
        return this.userId;
    }

    protected void setCreated(long created) {
        this.created = created;
    }

    protected void setExpires(long expires) {
        this.expires = expires;
    }

    public void setId(int id) {
        this.id = id;
    }

    protected void setMethod(String method) {
        this.method = method;
    }

    protected void setPath(String path) {
        this.path = path;
    }

    protected void setRequest(String request) {
        this.request = request;
    }

    public void setRetriedCount(int retriedCount) {
        this.retriedCount = retriedCount;
    }

    protected void setUserId(int userId) {
        this.userId = userId;
    }

    protected void setmExpectedResponseCodes(String mExpectedResponseCodes) {
        this.expectedResponseCodes = mExpectedResponseCodes;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        // Leaving "_id" out lets the database choose the id of a new row.
        if (id != null) {
            contentValues.put("_id", id);
        }
        contentValues.put("a", getUserId());
        contentValues.put("b", getPath());
        contentValues.put("c", getMethod());
        // Null headers are stored as null, not as an empty JSON string.
        contentValues.put("d", headers == null ? null : headers.toString());
        contentValues.put("e", getRequest());
        contentValues.put("f", getRetriedCount());
        contentValues.put("g", getExpires());
        contentValues.put("h", getCreated());
        contentValues.put("i", getExpectedResponseCodes());
        return contentValues;
    }

    @Override
    public String toString() {
        // Prints one "column:value" line per stored column, in the order ContentValues gives them.
        StringBuilder stringBuilder = new StringBuilder(0);
        ContentValues cv = toContentValues();
        for (Map.Entry<String, Object> entry : cv.valueSet()) {
            stringBuilder.append(entry.getKey())
                    .append(":")
                    .append(entry.getValue())
                    .append("\n");
        }
        return stringBuilder.toString();
    }

    // With a null cursor all fields keep their defaults. Otherwise the fields are read from the
    // cursor's current row.
    public MessageQueueItem(Cursor cursor) throws JSONException {
        if (cursor != null) {
            id = cursor.getInt(cursor.getColumnIndex("_id"));
            userId = cursor.getInt(cursor.getColumnIndex("a"));

            path = cursor.getString(cursor.getColumnIndex("b"));
            method = cursor.getString(cursor.getColumnIndex("c"));
            String headerJson = cursor.getString(cursor.getColumnIndex("d"));
            // A null or blank column becomes an empty JSONObject, not null.
            headers = StringUtils.isNullOrWhiteSpace(headerJson) ? new JSONObject() : new JSONObject(headerJson);
            request = cursor.getString(cursor.getColumnIndex("e"));
            retriedCount = cursor.getInt(cursor.getColumnIndex("f"));
            expires = cursor.getLong(cursor.getColumnIndex("g"));
            created = cursor.getLong(cursor.getColumnIndex("h"));
            expectedResponseCodes = cursor.getString(cursor.getColumnIndex("i"));
        }
    }

    // Example: with "200, 204" and 204, the split gives "200" and " 204", and trimming the second
    // gives 204, so the result is true. An entry that is not a number makes Integer.parseInt throw
    // NumberFormatException.
    public boolean hasResponseCode(final int responseCode) {
        final String[] responseCodes = expectedResponseCodes.split(",");
        for (int index = 0; index < responseCodes.length; index++) {
            if (Integer.parseInt(responseCodes[index].trim()) == responseCode) {
                return true;
            }
        }

        return false;
    }
}

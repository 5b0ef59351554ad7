package com.talvaria.android.vanguard.messagequeue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.ResultReceiver;

import com.rallevio.risk.telematics.vanguard.sdk.VGDUserManager;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpPostRequest;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.sqlite.ProviderMessageQueue;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;

/**
 * Pulls requests from db, attempts to send each and updates the send results.
 */

public class MessageQueueService extends JobIntentServiceBase {

    /**
     * Counts failed sends and unreadable rows in one doServiceWork pass; reset to 0 before the
     * cursor loop and read again by the return value.
     */
    private int mRetryCount;

    /**
     * Matches by id only, so a count other than 1 means the row was already gone or the id was
     * repeated; callers ignore the result.
     */
    private int deleteRequest(MessageQueueRequest messageQueueRequest) {
        int deleteCount = getContentResolver().delete(ProviderMessageQueue.getUriDeleteItems(this), ProviderMessageQueue.getIdSelection(), ProviderMessageQueue.getIdSelectionArgs(messageQueueRequest));
        ExternalLogger.v(this, "Delete " + (deleteCount == 1 ? "OK" : "failed") + " for " + messageQueueRequest.toString());
        return deleteCount;
    }

    private int updateRequest(MessageQueueRequest messageQueueRequest) {
        int updateCount = getContentResolver().update(ProviderMessageQueue.getUriUpdateItem(this), messageQueueRequest.toContentValues(), ProviderMessageQueue.getIdSelection(), ProviderMessageQueue.getIdSelectionArgs(messageQueueRequest));
        ExternalLogger.v(this, "Update " + (updateCount == 1 ? "OK" : "failed")  + " for " + messageQueueRequest.toString());
        return updateCount;
    }

    public interface MessageQueueRequest {
        long getCreated();
        long getExpires();
        int getId();
        String getMethod();
        String getPath();
        int getRetriedCount();
        int getUserId();
        HashMap<String, String> getHeaders() throws JSONException;
        String getRequest();
        ContentValues toContentValues();
    }

    /**
     * Inserts without checking for existing rows with the same path, then wakes the service to
     * send.
     */
    public static void enqueueRequest(Context context, MessageQueueRequest messageQueueRequest) {
        ExternalLogger.v(context, "enqueueRequest:" + messageQueueRequest.toString());
        context.getContentResolver().insert(ProviderMessageQueue.getUriInsertItem(context), messageQueueRequest.toContentValues());
        enqueueWork(context, new Intent(), MessageQueueService.class);
    }

    public static void enqueueRequestIfNotExists(Context context, MessageQueueRequest messageQueueRequest) {
        Cursor cursor = null;
        try {
            // Check if this request already exists in the db.
            cursor = context.getContentResolver().query(ProviderMessageQueue.getUriGetItems(context), ProviderMessageQueue.getAllColumns(), ProviderMessageQueue.getPathSelection(), ProviderMessageQueue.getPathSelectionArgs(messageQueueRequest), null);
            int matchingRequestCount = 0;
            if (cursor != null) {
                matchingRequestCount = cursor.getCount();
            }

            if (matchingRequestCount == 0) {
                // Request not in the db so call enqueue request.
                enqueueRequest(context, messageQueueRequest);
            } else {
                // Call enqueueWork just to get queue service to check if anything needs sending.
                enqueueWork(context, new Intent(), MessageQueueService.class);
            }
        } catch (Exception e) {
            ExternalLogger.ex(context, "enqueueRequestIfNotExists", e);
            // Rethrows after logging, so the caller still sees the query failure; the cursor is
            // closed in finally either way.
            throw e;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every queued row whose path matches before inserting, so only the new request stays
     * queued for that path.
     */
    public static void enqueueRequestRemovingDuplicates(Context context, MessageQueueRequest messageQueueRequest) {
        // First delete all matching records already in the db.
        int deleteCount = context.getContentResolver().delete(ProviderMessageQueue.getUriDeleteItems(context), ProviderMessageQueue.getPathSelection(), ProviderMessageQueue.getPathSelectionArgs(messageQueueRequest));
        ExternalLogger.v(context, "enqueueRequestRemovingDuplicates deleted " +  deleteCount + " items for request: " + messageQueueRequest.toString());
        enqueueRequest(context, messageQueueRequest);
    }

    @Override
    protected boolean doServiceWork(ResultReceiver resultReceiver, Intent intent) {
        ExternalLogger.v(this, "Starting...");
        // Expired records just get deleted.
        deleteExpired();

        // Now progress any remaining queue items for this user.
        VGDUser vgdUser = VGDUserManager.getCurrentUser(this);
        Cursor cursor = null;
        boolean success = false;
        try {
            cursor = getContentResolver().query(ProviderMessageQueue.getUriGetItems(this), ProviderMessageQueue.getAllColumns(), ProviderMessageQueue.getUserSelection(), ProviderMessageQueue.getUserSelectionArgs(vgdUser), ProviderMessageQueue.getSortOrderOldestFirst());
            // A null cursor counts as empty, so the loop below never dereferences it.
            int itemCount = (cursor == null ? 0 : cursor.getCount());
            ExternalLogger.v(this, "Found "+ itemCount + " items");
            if (itemCount > 0) {
                LinkedList<MessageQueueItem> itemsToRetry = new LinkedList<>();
                LinkedList<MessageQueueItem> itemsToDelete = new LinkedList<>();
                // Reset the retry count before processing the items.
                mRetryCount = 0;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // The check runs before each item, so up to 11 failures can happen before the
                    // loop stops; rows already collected are still deleted or updated below.
                    if (mRetryCount > 10) {
                        ExternalLogger.w(this, "Quitting - too many retries");
                        // Move on to update all items already processed so we don't process them again on next call.
                        break;
                    }
                    processItem(cursor, itemsToRetry, itemsToDelete);
                    cursor.moveToNext();
                }
                // Deletes run before updates; each call matches by id only, so one row matches at
                // most one item.
                for (MessageQueueItem item : itemsToDelete) {
                    deleteRequest(item);
                }
                for (MessageQueueItem item : itemsToRetry) {
                    updateRequest(item);
                }
            }
            // If we got here without exceptions and have not exceeded max retries then we are finished for this user!
            success = true;
        } catch (Exception e) {
            ExternalLogger.e(this, e.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        // With 10 or more failures this returns false even when no exception was thrown; exactly
        // 10 failures also gives false, though the loop only stops once the count passes 10.
        return (success && mRetryCount < 10);
    }

    private int deleteExpired() {
        // Delete the records matching the expired selection.
        int deleteCount = getContentResolver().delete(ProviderMessageQueue.getUriDeleteItems(this), ProviderMessageQueue.getExpiredSelection(), ProviderMessageQueue.getExpiredSelectionArgs());
        ExternalLogger.v(this, "Delete expired removed"  + deleteCount + " items");
        return deleteCount;
    }

    private void processItem(Cursor cursor, LinkedList<MessageQueueItem> itemsToRetry, LinkedList<MessageQueueItem> itemsToDelete) {
        MessageQueueItem itemRead;
        try {
            // A row whose headers or fields fail to parse adds to the pass failure count.
            itemRead = new MessageQueueItem(cursor);
        } catch (JSONException e) {
            ExternalLogger.e(this, e.getMessage());
            // This record is broken; it is neither updated nor deleted here, only the expired check removes it.
            mRetryCount++;
            return;
        }

        // Rows already past their expiry time are skipped without counting as a retry;
        // deleteExpired removes them on a later pass.
        if (itemRead.getExpires() >= Calendar.INSTANCE.currentTime()) {
            try {
                ExternalLogger.v(this, "Attempting send: " + itemRead.toString());
                int resultCode = sendItem(itemRead);
                if (itemRead.hasResponseCode(resultCode)) {
                    // Send result is valid status code - mark as sent.
                    ExternalLogger.v(this, "Send success");
                    itemsToDelete.add(itemRead);
                } else {
                    // Send result is status code considered as failure - mark as failed for next attempt.
                    ExternalLogger.w(this, "Send failed - result code: " + resultCode);
                    // The per-item retry count is only saved when updateRequest writes this item
                    // back after the loop.
                    itemRead.setRetriedCount(itemRead.getRetriedCount() + 1);
                    mRetryCount++;
                    itemsToRetry.add(itemRead);
                }
            } catch (IOException | RuntimeException e) {
                ExternalLogger.e(this, "Send Failed: " + e.getMessage());
                itemRead.setRetriedCount(itemRead.getRetriedCount() + 1);
                mRetryCount++;
                itemsToRetry.add(itemRead);
            }
        }

    }

    private static class UnsupportedMethodException extends IOException {

        UnsupportedMethodException(String method) {
            super("Requested method " + method + " is not supported");
        }
    }

    private int sendItem(MessageQueueItem item) throws IOException{

        // Stays -1 when no connection is possible, so the item is treated as a failed send unless
        // hasResponseCode accepts -1.
        int resultCode = -1;
        if (HTTPUtils.isHTTPConnectionPossible(this, false)) {
            //store the path in a variable because we are going to need it twice.
            String path = item.getPath();

            // Set the POST headers - these might be different between items in the queue. So rebuild them each time.

            HashMap<String, String> postHeaders;
            try {
                postHeaders = item.getHeaders();
            } catch (JSONException e) {
                ExternalLogger.e(this, e.getMessage());
                // try to make the request anyway, with no headers.
                postHeaders = new HashMap<>(0);
            }

            // The body is built from getRequest() with the platform default charset.
            VGDHttpPostRequest receivePostRequest = new VGDHttpPostRequest(
                    path,
                    postHeaders,
                    item.getRequest().getBytes()
            );

            switch (item.getMethod()) {
                case "POST":
                    // POST version.
                    HTTPRequestResult result = HTTPUtils.processJSONRequest(
                            this,
                            path,
                            false,
                            false,
                            item.getRequest(),
                            receivePostRequest,
                            true
                    );
                    ExternalLogger.d(this, "attemptSend for item:" + item.toString() + "\nHttpResultCode:" + result.getStatusCode());
                    resultCode = result.getStatusCode();
                    break;
                default:
                    // UnsupportedMethodException is an IOException, so processItem counts it as a
                    // failed send and retries the item.
                    throw new UnsupportedMethodException(item.getMethod());

            }
        }
        return resultCode;
    }

}

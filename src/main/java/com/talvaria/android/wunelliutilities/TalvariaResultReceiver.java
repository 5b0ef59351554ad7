/*
 * Forwards results delivered to this Android ResultReceiver to a listener supplied later through
 * setReceiver; results that arrive while no listener is set are dropped.
 */
package com.talvaria.android.wunelliutilities;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class TalvariaResultReceiver extends ResultReceiver {
    private ITalvariaResultReceiver receiver;
    public static final String RESULT_TYPE_KEY = "result_type_key";
    public static final String RESULT_MESSAGE_KEY = "result_message_key";

    // Constructor takes a handler
    public TalvariaResultReceiver(Handler handler) {
        super(handler);
    }

    // Setter for assigning the receiver
    public void setReceiver(ITalvariaResultReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Reading the field once into a local means a setReceiver(null) from another thread
        // between the check and the call cannot cause a NullPointerException.
        ITalvariaResultReceiver receiver = this.receiver;
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    // Defines our custom interface
    public interface ITalvariaResultReceiver {
        public void onReceiveResult(int resultCode, Bundle resultData);
    }
}

/*
 * Runs an OAuth2 login in the background by handing the login and password to
 * OAuthLoginTask.performOAuthLogin. The Bundle it returns is sent unchanged under code 1314223,
 * which UserSessionManager handles in the same case as its other login code.
 */
package com.talvaria.android.vanguard.users;

import android.content.Context;
import android.os.Bundle;

import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

import java.lang.ref.WeakReference;

class OAuth2LoginTask extends TaskRunner<Void, Void, Bundle> {

    private final WeakReference<Context> contextRef;
    private final TalvariaResultReceiver resultReceiver;
    private final String login;
    private final String password;


    /**
     * Runs the OAuth login in the background and sends its result to the receiver.
     */

    OAuth2LoginTask(Context context, TalvariaResultReceiver aReceiver, String aLogin, String aPassword) {
        // Unlike the other tasks, this keeps the context it was given rather than the application
        // context, still only weakly.
        contextRef = new WeakReference<>(context);
        resultReceiver = aReceiver;
        login = aLogin;
        password = aPassword;
    }

    @Override
    protected Bundle doInBackground(Void... params) {

        OAuthLoginTask oAuthLoginTask = new OAuthLoginTask(contextRef.get(), login, password);
        // The returned Bundle must carry "result_type_key" set to 1 for UserSessionManager to
        // report a login success. A missing key reads as 0 and is treated as failure.
        return oAuthLoginTask.performOAuthLogin();
    }

    @Override
    protected void onPostExecute(Bundle result) {
        if (contextRef.get() != null) {
            if (resultReceiver != null) {
                resultReceiver.send(1314223, result);
            }
        }
    }

}

/*
 * Callbacks for the outcomes of user session operations: deactivation, forgotten password, logout,
 * login, anonymous and full registration, and user update. Each operation has a success method and
 * a fail method, and both receive the result data as a Bundle.
 */
package com.talvaria.android.vanguard.users;

import android.os.Bundle;

public interface IUserSessionManager {
    void onDeActivateSuccess(Bundle data);
    void onDeActivateFail(Bundle data);
    void onForgotPasswordSuccess(Bundle data);
    void onForgotPasswordFail(Bundle data);
    void onLoggedOutSuccess(Bundle data);
    void onLoggedOutFail(Bundle data);
    void onLoginSuccess(Bundle data);
    void onLoginFail(Bundle data);
    void onRegistrationAnonSuccess(Bundle data);
    void onRegistrationAnonFail(Bundle data);
    void onRegistrationFullSuccess(Bundle data);
    void onRegistrationFullFail(Bundle data);
    void onUserUpdateSuccess(Bundle data);
    void onUserUpdateFail(Bundle data);
}

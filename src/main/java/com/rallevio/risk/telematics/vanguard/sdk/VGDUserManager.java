/*
 * Adapts a bundle-based user session manager to the IVGDUserManager interface, turning its many
 * success and failure callbacks into one onComplete(user, error) call. Each public session method
 * stores its listener in completeListener first, and the callback set built in the constructor
 * reports to whatever listener is stored at the time the callback fires. Login and token sessions
 * go on to runInitialTasks, which checks permissions, starts InitialTasks and reports the final
 * result through the device callback. getCurrentUser never returns null: it returns the stored
 * active user or builds a new user with an empty name.
 */
package com.rallevio.risk.telematics.vanguard.sdk;

import android.content.Context;
import android.os.Bundle;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VanguardError;
import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDError;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDUserManager;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDUserManagerCompleteListener;
import com.talvaria.android.vanguard.InitialTasks;
import com.talvaria.android.vanguard.dataobjects.VGDAuthData;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.devices.AsyncTaskUpdateDevice;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.users.AccessTokenManager;
import com.talvaria.android.vanguard.users.IUserSessionManager;
import com.talvaria.android.vanguard.users.ServiceGetUserInformation;
import com.talvaria.android.vanguard.users.UserSessionManager;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.StringUtils;

public class VGDUserManager implements IVGDUserManager {
    private final UserSessionManager sessionManager;
    private final Context appContext;
    /**
     * One shared slot, overwritten by each logout or session call, so a callback still pending
     * from an earlier operation reports to the newest listener.
     */
    private IVGDUserManagerCompleteListener completeListener;

    public VGDUserManager(Context context) {
        appContext = context.getApplicationContext();
        sessionManager = new UserSessionManager(context, new IUserSessionManager() {
            // Apart from the login callbacks, each callback here forwards the freshly read current
            // user and parseError(bundle), so a success bundle reaches the listener with a null
            // error.
            @Override
            public void onRegistrationAnonSuccess(Bundle bundle) {
                if (completeListener != null) {
                    completeListener.onComplete(getCurrentUser(context), parseError(bundle));
                }
            }

            @Override
            public void onRegistrationAnonFail(Bundle bundle) {
                if (completeListener != null) {
                    completeListener.onComplete(getCurrentUser(context), parseError(bundle));
                }
            }

            @Override
            public void onRegistrationFullSuccess(Bundle bundle) {
                if (completeListener != null) {
                    completeListener.onComplete(getCurrentUser(context), parseError(bundle));
                }
            }

            @Override
            public void onRegistrationFullFail(Bundle bundle) {
                if (completeListener != null) {
                    completeListener.onComplete(getCurrentUser(context), parseError(bundle));
                }
            }

            @Override
            public void onUserUpdateSuccess(Bundle bundle) {
                if (completeListener != null) {
                    completeListener.onComplete(getCurrentUser(context), parseError(bundle));
                }
            }

            @Override
            public void onUserUpdateFail(Bundle bundle) {
                if (completeListener != null) {
                    completeListener.onComplete(getCurrentUser(context), parseError(bundle));
                }
            }

            @Override
            public void onLoginSuccess(Bundle bundle) {
                // Login success is not reported here; runInitialTasks reports it later through
                // UserDeviceListener, which handles a null listener itself.
                runInitialTasks(completeListener);
            }

            @Override
            public void onLoginFail(Bundle bundle) {
                if (completeListener != null) {
                    VGDError error = parseError(bundle);
                    if (error != null) {
                        // Only a 400 login failure is remapped, to the Credentials ordinal with a
                        // fixed message; any other code and message pass through unchanged, and a
                        // null error stays null.
                        if (error.getErrorCode() == 400) {
                            error.setErrorCode(VanguardError.Credentials.ordinal());
                            error.setErrorMessage("Invalid Credentials");
                        }
                    }
                    completeListener.onComplete(getCurrentUser(context), error);
                }
            }

            @Override
            public void onLoggedOutSuccess(Bundle bundle) {
                if (completeListener != null) {
                    completeListener.onComplete(getCurrentUser(context), parseError(bundle));
                }
            }

            @Override
            public void onLoggedOutFail(Bundle bundle) {
                if (completeListener != null) {
                    completeListener.onComplete(getCurrentUser(context), parseError(bundle));
                }
            }

            @Override
            public void onForgotPasswordSuccess(Bundle bundle) {
                if (completeListener != null) {
                    completeListener.onComplete(getCurrentUser(context), parseError(bundle));
                }
            }

            @Override
            public void onForgotPasswordFail(Bundle bundle) {
                if (completeListener != null) {
                    completeListener.onComplete(getCurrentUser(context), parseError(bundle));
                }
            }

            @Override
            public void onDeActivateSuccess(Bundle bundle) {
                if (completeListener != null) {
                    completeListener.onComplete(getCurrentUser(context), parseError(bundle));
                }
            }

            @Override
            public void onDeActivateFail(Bundle bundle) {
                if (completeListener != null) {
                    completeListener.onComplete(getCurrentUser(context), parseError(bundle));
                }
            }
        });
    }

    @Override
    public VGDUser getCurrentUser() {
        return getCurrentUser(appContext);
    }

    @Override
    public boolean isAccessTokenValid() {
        // Valid here only means the stored access token string is not null or whitespace; expiry
        // is not checked.
        String accessToken = UserUtils.getAuth(appContext, -1L).getAccessToken();
        return !StringUtils.isNullOrWhiteSpace(accessToken);
    }

    @Override
    public void logout(IVGDUserManagerCompleteListener listener) {
        completeListener = listener;
        if (sessionManager != null) {
            sessionManager.userLogout();
            // The API key is reset to its default right after requesting logout, before the logout
            // callback arrives.
            SdkSettingUtil.setStringSetting(appContext, SdkSetting.API_KEY, SdkSetting.API_KEY.getDefaultValue());

        } else {
            if (listener != null) {
                listener.onComplete(null, new VGDError(0, "No Session Manager"));
            }
        }
    }

    @Override
    public void startUserSessionWithToken(final String refreshToken, final IVGDUserManagerCompleteListener listener) {
        completeListener = listener;
        final VGDUser user = getCurrentUser(appContext);
        // Without valid service info, the given refresh token is set on the user and persisted on
        // the device before the token request is made.
        if (!user.getAuthData().hasValidServiceInfo(appContext)) {
            user.getAuthData().setRefreshToken(refreshToken);
            UserUtils.updateUserOnDevice(appContext, user);
            AccessTokenManager.getInstance().getValidToken(appContext, new AccessTokenManager.CompleteListener() {
                @Override
                public void onComplete(String accessToken) {
                    // An empty token is reported as a Session error together with the user; a
                    // non-empty token leads to a token login followed by the initial tasks.
                    if (accessToken.isEmpty()) {
                        if (listener != null) {
                            listener.onComplete(user, new VGDError(VanguardError.Session.ordinal(), "Token invalid"));
                        }
                    } else {
                        sessionManager.userTokenLogin();
                        runInitialTasks(listener);
                    }
                }

                @Override
                public void onError(VGDError error) {
                    if (listener != null) {
                        listener.onComplete(user, error);
                    }
                }
            });
        } else {
            // With valid service info no token request is made and success is reported at once
            // with a null error; the listener is called without a null check on this path, so it
            // must be non-null.
            sessionManager.userTokenLogin();
            listener.onComplete(getCurrentUser(appContext), null);
        }
    }

    @Override
    public void startUserSessionWithUsername(String username, String password, IVGDUserManagerCompleteListener listener) {
        completeListener = listener;
        if (sessionManager != null) {
            // The result arrives later through onLoginSuccess or onLoginFail in the constructor's
            // callback set.
            sessionManager.userLogin(username, password);
        } else {
            if (listener != null) {
                listener.onComplete(null, new VGDError(0, "No Session Manager"));
            }
        }
    }

    /**
     * Static so it can be called with any context; it works from the application context and may
     * start a background fetch or write a new user to the device as a side effect.
     */
    public static VGDUser getCurrentUser(Context context) {

        Context appContext = context.getApplicationContext();
        VGDUser retUser = UserUtils.getActiveUser(appContext);

        // With no stored user but valid service info, a background user-information fetch is
        // started and an empty-named user with auth data loaded from storage is returned, without
        // adding it to the device.
        if (retUser == null && new VGDAuthData().hasValidServiceInfo(appContext)) {
            ServiceGetUserInformation.start(appContext);
            retUser = new VGDUser("");
            retUser.setAuthData(retUser.getAuthData().get(appContext));
        } else if (retUser == null) {
            retUser = new VGDUser("");
            UserUtils.addUserToDevice(appContext, retUser);
        }

        return retUser;
    }

    // A result type of 1 means success; anything else becomes an error
    private VGDError parseError(Bundle bundle) {
        // A missing key reads as 0 from getInt, so a bundle without a result type becomes an error
        // with code 0; for example, result_type_key 1 gives null and 5 gives VGDError(5, message),
        // while a null bundle gives null.
        if (bundle != null && bundle.getInt("result_type_key") != 1) {
            int errorCode = bundle.getInt("result_type_key");
            String errormsg = bundle.getString("result_message_key");
            return new VGDError(errorCode, errormsg);
        }
        return null;
    }

    private void runInitialTasks(final IVGDUserManagerCompleteListener listener) {
        final VGDUser user = getCurrentUser(appContext);
        // If permissions are missing while a session is active, the listener gets a Permissions
        // error, but InitialTasks still runs, so the same listener can be called a second time
        // from the device callback.
        if (!PermissionsManager.hasAllPermissions(appContext, true) && getCurrentUser(appContext).hasActiveSession(appContext)) {
            if (listener != null) {
                listener.onComplete(user, new VGDError(VanguardError.Permissions.ordinal(), "Permissions error"));
            }
        }

        // The instance is not kept; its outcome reaches the caller only through
        // UserDeviceListener.
        new InitialTasks(appContext, new UserDeviceListener(listener, user));
    }

    /**
     * Bridges the device task callback to the complete listener, using the user captured when
     * runInitialTasks started rather than re-reading it.
     */
    private static class UserDeviceListener implements AsyncTaskUpdateDevice.IAsyncTaskUpdateDeviceListener {

        private final IVGDUserManagerCompleteListener listener;
        private final VGDUser user;

        UserDeviceListener(IVGDUserManagerCompleteListener listener, VGDUser user) {
            this.listener = listener;
            this.user = user;
        }

        @Override
        public void onDeviceCreated(String errorMessage) {
            // The errorMessage argument is ignored here; device creation always reports success
            // with a null error.
            if (listener != null) {
                listener.onComplete(user, null);
            }
        }

        @Override
        public void onDeviceCreationFailed(int errorCode, String errorMessage) {
            if (listener != null) {
                // The device failure code and message are passed through unchanged as the error.
                listener.onComplete(user, new VGDError(errorCode, errorMessage));
            }
        }
    }
}

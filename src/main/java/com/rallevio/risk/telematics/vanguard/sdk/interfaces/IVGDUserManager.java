/*
 * Contract for user sessions: a session starts from a token or from a username and password, and
 * logout ends it. Completion is reported through an IVGDUserManagerCompleteListener; the current
 * user and token validity can be queried at any time.
 */
package com.rallevio.risk.telematics.vanguard.sdk.interfaces;

import com.talvaria.android.vanguard.dataobjects.VGDUser;

public interface IVGDUserManager {

    boolean isAccessTokenValid();

    void logout(IVGDUserManagerCompleteListener listener);

    void startUserSessionWithToken(final String token, final IVGDUserManagerCompleteListener listener);

    void startUserSessionWithUsername(final String username, final String password, final IVGDUserManagerCompleteListener listener);

    VGDUser getCurrentUser();
}

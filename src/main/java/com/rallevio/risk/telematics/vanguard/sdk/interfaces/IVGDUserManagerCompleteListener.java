package com.rallevio.risk.telematics.vanguard.sdk.interfaces;

import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDError;
import com.talvaria.android.vanguard.dataobjects.VGDUser;

/**
 * Completion callback of a user-session operation; the error is null on success.
 */
public interface IVGDUserManagerCompleteListener {

    /**
     * On success, user is the user of the session.
     */
    void onComplete(VGDUser user, VGDError error);
}

/*
 * Contract for the SDK entry point: initialization with a base URL and token, location services
 * and recording control, and registration of extra classes through use. It also gives access to
 * the journey manager, the SDK version and log upload.
 */
package com.rallevio.risk.telematics.vanguard.sdk.interfaces;

public interface IVanguard {

    void initialize(final String baseUrl, final String authorizationToken);

    @Deprecated
    void initialize(final String baseUrl, final String authorizationToken, final ICompleteListener listener);

    void startLocationServices(final IVGDJourneyRecording listener);

    void startRecording() throws Exception;

    void stopRecording();

    /**
     * Takes class names as strings, so a name that cannot be resolved surfaces as
     * ClassNotFoundException; the Class overload below cannot fail that way.
     */
    void use(final String... classPaths) throws ClassNotFoundException;

    void use(final Class<?>... classObjects);

    IVGDJourneyManager getJourneyManager();

    String getSdkVersion();

    void sendLogs(final String token, final ICompleteListener listener);
}

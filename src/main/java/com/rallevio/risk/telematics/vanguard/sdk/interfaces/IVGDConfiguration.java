package com.rallevio.risk.telematics.vanguard.sdk.interfaces;

/**
 * One client configuration value, bound to one SDK setting.
 */
public interface IVGDConfiguration {

    /**
     * The getters return boxed types, so callers must allow for null.
     */
    Boolean getBooleanValue();

    Double getDoubleValue();

    Integer getIntegerValue();

    Long getLongValue();

    String getStringValue();

    void set();

    void setValue(Object value);
}

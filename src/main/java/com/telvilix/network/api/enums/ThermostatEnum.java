/*
 * Declares the label resource id and value string that implementing types expose.
 */
package com.telvilix.network.api.enums;

public interface ThermostatEnum {
    public int getStringResourceId();

    public String getValueString();
}

/*
 * Holds the strings that the activities and tests share: the token handed to aa.a and the keys for
 * values in the default preferences.
 */
package com.alrelix.developer.sathyamscales.utils;

/**
 * Constants shared by the activities: the token handed to aa.a and the preference keys.
 */
public class AppConstants {
    // Handed to the outside library's aa.a; its stand-in in stubs/ does not read it.
    public static final String token = "";

    /**
     * Per the tests, unit and colour are stored as ints, while the title and the device address
     * and name are stored as strings.
     */
    public static final String defaultUnitKey = "default_unit";
    public static final String defaultColorKey = "default_color";
    public static final String appTitleKey = "app_title";
    public static final String defaultDeviceAddressKey = "default_device_address";
    public static final String defaultDeviceNameKey = "default_device_name";
}

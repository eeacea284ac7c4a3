// Stand-in for the Clay SDK's IClaySDK (the SDK drives a door lock over Bluetooth, a device that
// can't be had here): the SDK set up for one device.
package com.elririx.claysdk.api;

public interface IClaySDK {
    String getPublicKey();

    void sendDigitalKey(String mkey, IDigitalKeyCallback callback);
}

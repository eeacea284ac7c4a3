// Stand-in for the Clay SDK's IDigitalKeyCallback (the SDK drives a door lock over Bluetooth, a
// device that can't be had here): how sending a key to the lock goes.
package com.elririx.claysdk.api;

import com.elririx.claysdk.api.error.ClayException;

public interface IDigitalKeyCallback {
    void onLockFound();

    void onSuccess(ClayResult result, String s);

    void onFailure(ClayException e);
}

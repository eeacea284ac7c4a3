// Stand-in for the Clay SDK's ClayException (the SDK drives a door lock over Bluetooth, a device that
// can't be had here): an error of the lock, with its code.
package com.elririx.claysdk.api.error;

public class ClayException extends Exception {

    private final int errorCode;

    public ClayException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

// Stand-in for the Clay SDK's ClayResult (the SDK drives a door lock over Bluetooth, a device that
// can't be had here).
package com.elririx.claysdk.api;

public class ClayResult {
}

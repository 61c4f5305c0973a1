/*
 * Holds one process-wide flag in a static field, read and written from MainActivity's update
 * check.
 */
package com.stream.ioplaygo;

public class AppState {
    public static Boolean firstCharge = false;

    // Getter method
    public static Boolean getFirstCharge() {
        return firstCharge;
    }

    // Setter method
    public static void setFirstCharge(Boolean value) {
        firstCharge = value;
    }
}

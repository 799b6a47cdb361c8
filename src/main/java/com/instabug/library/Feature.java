/*
 * Only a holder for the State enum; the private constructor blocks instances.
 */
package com.instabug.library;

public class Feature {
    public enum State {
        ENABLED,
        DISABLED
    }

    private Feature() {
    }
}

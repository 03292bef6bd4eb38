/*
 * Signals that a file failed the Dahua recording checks, always with the same fixed message.
 */
package com.fenberix.dhav;

import java.io.IOException;

public final class DahuaDavFormatException extends IOException {
    private static final long serialVersionUID = 1L;

    public DahuaDavFormatException() {
        super("Dahua recording format unsupported");
    }
}

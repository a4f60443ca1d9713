/*
 * Checked exception without a message; FileReader.checkDataRead throws it when the CRC check
 * fails.
 */
package com.zalrovex.smartmotorapp.exceptions;

public class ExceptionInvalidChecksum extends Exception {
    private static final long serialVersionUID = 100L;    
}

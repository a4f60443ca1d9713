/*
 * Checked exception without message or fields beyond serialVersionUID, which equals
 * ExceptionInvalidChecksum's.
 */
package com.zalrovex.smartmotorapp.exceptions;

public class ExceptionSectorProtected extends Exception {
    private static final long serialVersionUID = 100L;    
}

/*
 * Enumerates failure kinds: read, CRC, format, data, write and delete errors, protections and
 * mismatches.
 */
package com.zalrovex.smartmotorapp.enums;

public enum ErrorType {
	ReadError, CrcError, FormatError, WriteProtection, DataError, WriteError, WrongSpeed, WrongImax, WrongMechanical, PinNotEqual, SectorProtected, DeleteError;
}

package com.zalrovex.smartmotorapp.enums;

/**
 * Type of the data (string, unsigned int, ...)
 *
 */
public enum DataType {
	/**
	 * These lower-case names are the constant names, so valueOf() must match them exactly.
	 */
	string,
	unsignedInt,
	signedInt16,
	unsignedDeci,
	signedDeci,
	choice;
}

/*
 * Enumerates motor types; unknown is the first constant, ordinal zero.
 */
package com.zalrovex.smartmotorapp.enums;

public enum MotorType
{
	unknown,
	msemaxx063_42,
	msemaxx080_42;
}

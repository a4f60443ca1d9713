package com.zalrovex.smartmotorapp.enums;

/**
 * This enumerator defines the types of fields displayed in parameterSetList
 *
 */
public enum FieldParameterSetType 
{
	/**
	 * Append new constants at the end to keep existing ordinals stable.
	 */
	Group, FileSetZalrovex, FileSetDownload;
}

/*
 * Holds the library version as major, minor and revision numbers and a matching string.
 */
package com.telsaren.rt;

/** 
 * Version number of the library. 
 */
final class RT_Version
{
	public static final short MAJOR = 5;
	public static final short MINOR = 9;
	public static final short REVISION = 0;
	public static final String VERSION_STRING = "5.9.0";

	private RT_Version() {}
}

/*
 * Holds the app's custom permission name strings; PRIVATE restricts who receives the app's
 * internal broadcasts.
 */
package com.cyvetix.pdfcompressor;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.cyvetix.pdfcompressor.permission.C2D_MESSAGE";
		public static final String PRIVATE = "com.cyvetix.pdfcompressor.PRIVATE";
	}
}

package com.brimemex.core.support;

public class PackageClass {

	/**
	 * Turns a Java package name such as a.b.c into the relative folder path a/b/c.
	 */
	public static String packageToPath(String packageName) {
		return packageName.replace('.', '/');
	}
}

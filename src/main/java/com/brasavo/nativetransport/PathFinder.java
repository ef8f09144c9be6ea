/*
 * Finds the home directory as the grandparent of the location this class was loaded from.
 */
package com.brasavo.nativetransport;

import java.io.File;
import java.net.URISyntaxException;

/**
 * 查找程序主目录: HOME/jar/NativeTransport.jar 所在目录的上一级
 */
public class PathFinder {

	public static File findHomeDir() {
		try {
			File jar = new File(PathFinder.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// Two getParentFile steps: for HOME/jar/x.jar, the first gives HOME/jar and the second
			// gives HOME; a location with fewer path levels could yield null.
			return jar.getParentFile().getParentFile();
		} catch (URISyntaxException e) {
			// A malformed code-source URI is rethrown as an unchecked exception.
			throw new IllegalStateException(e);
		}
	}
}

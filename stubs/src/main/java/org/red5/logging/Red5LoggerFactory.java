// Stand-in for Red5: not the real Red5 class.
package org.red5.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Red5LoggerFactory {

	public static Logger getLogger(Class<?> clazz, String contextName) {
		return LoggerFactory.getLogger(clazz);
	}

}

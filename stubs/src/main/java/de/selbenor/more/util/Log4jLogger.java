/* Stand-in for MoRe's Log4jLogger: only the members this project calls. */
package de.selbenor.more.util;

import org.apache.log4j.Logger;

public class Log4jLogger {

	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz);
	}
}

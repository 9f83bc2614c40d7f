/* Stand-in for Repast Simphony's MessageCenter: only the members this project calls. Writes to log4j. */
package simphony.util.messages;

import org.apache.log4j.Logger;

public class MessageCenter {

	private final Logger logger;

	private MessageCenter(Class<?> clazz) {
		logger = Logger.getLogger(clazz);
	}

	public static MessageCenter getMessageCenter(Class<?> clazz) {
		return new MessageCenter(clazz);
	}

	public void error(String message, Throwable t) {
		logger.error(message, t);
	}
}

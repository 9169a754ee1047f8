/*
 * Receives a class parser's text messages at four levels: debug, error, warn and info.
 */
package org.mule.tools.cloudconnect.parser;

public interface ClassParserLog {
	public void debug(String content);
	public void error(String content);
	public void warn(String content);
	public void info(String content);
}

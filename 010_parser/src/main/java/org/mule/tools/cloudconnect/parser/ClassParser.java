/*
 * Declares a parser that is given a log and source trees, and whose parse builds a JavaModel or
 * throws ClassParseException.
 */
package org.mule.tools.cloudconnect.parser;

import java.io.File;

import org.mule.tools.cloudconnect.model.JavaModel;

public interface ClassParser {
	
	public void setLog(ClassParserLog log);
	
	public void addSourceTree(File sourcePath);

	public JavaModel parse() throws ClassParseException;

}

/*
 * Turns a parsed DOM document into a result; any exception yields a null result.
 */
package com.cybetec.network.client;

import org.w3c.dom.Document;

public interface HttpXmlParseInterface<T> {
	
	T parseXml(Document document) throws Exception;
	
}

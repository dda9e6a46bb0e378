/*
 * Contract for turning raw SAML XML bytes into an OpenSAML object tree.
 */
package com.vallalor.opensaml;

import org.opensaml.core.xml.XMLObject;

public interface ParserAndUnmarshaller
{
    XMLObject parseAndUnmarshall(byte[] samlXml);
}

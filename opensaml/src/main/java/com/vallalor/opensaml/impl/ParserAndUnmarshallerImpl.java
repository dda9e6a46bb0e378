/*
 * Turns raw XML bytes into an OpenSAML object: the shared ParserPool parses them into a DOM, and
 * the UnmarshallerFactory picks an unmarshaller for the root element. Parser and unmarshalling
 * errors are wrapped in RuntimeException with separate messages so the failing stage can be told
 * apart.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.ParserAndUnmarshaller;

import java.io.ByteArrayInputStream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import net.shibboleth.utilities.java.support.xml.ParserPool;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallerFactory;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RequiredArgsConstructor
public class ParserAndUnmarshallerImpl implements ParserAndUnmarshaller {
    @NonNull
    private final ParserPool parserPool;

    @NonNull
    private final UnmarshallerFactory unmarshallerFactory;

    @Override
    public XMLObject parseAndUnmarshall(byte[] xmlBytes) {
        try {
            Document document = parserPool.parse(new ByteArrayInputStream(xmlBytes));
            Element documentElement = document.getDocumentElement();

            // The factory selects the unmarshaller from the root element's name or type, so the
            // object type returned follows the XML rather than the caller.
            Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(documentElement);
            return unmarshaller.unmarshall(documentElement);
        } catch (XMLParserException e) {
            throw new RuntimeException("Unable to parse XML in SAMLResponse", e);
        } catch (UnmarshallingException e) {
            throw new RuntimeException("Unable to unmarshall XML into an OpenSAML object", e);
        }
    }
}

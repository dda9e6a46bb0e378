/*
 * Writes SAML messages to the application log at info level, together with the operation,
 * issuance, both entity IDs, the recipient and the binding. The XMLObject is marshalled to a DOM
 * only when info logging is enabled. That DOM is then optionally cloned and redacted, and finally
 * serialised either pretty-printed or compact. Both options default to true and can be changed
 * through the setters.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.Issuance;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.SAMLPairing;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageLoggerImpl implements MessageLogger {

    private static final Logger log = LoggerFactory.getLogger(MessageLoggerImpl.class);

    /**
     * Matches SignatureValue elements by local name alone, so the element is found whatever its
     * namespace or prefix. The expression is compiled once for the class, and a compile failure
     * surfaces as an error when the class loads.
     */
    private static final XPathExpression XPATH_SIGNATURE_VALUE;

    private static final String REDACTED = "[redacted]";

    static {
        try {
            XPATH_SIGNATURE_VALUE = XPathFactory.newInstance()
                    .newXPath()
                    .compile("//*[local-name()='SignatureValue']");
        } catch (XPathExpressionException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean redactXMLSignatures = true;
    private boolean prettyPrintXML = true;

    @Override
    @SneakyThrows
    public void logMessage(SAMLPairing pairing, Issuance issuance, XMLObject message, String recipient, String binding) {
        if (log.isInfoEnabled()) {
            logMessage(pairing, issuance, XMLObjectSupport.marshall(message), recipient, binding);
        }
    }

    protected void logMessage(SAMLPairing pairing, Issuance issuance, Node message, String recipient, String binding) {
        // The operation shown is the root element's local name, for example LogoutRequest.
        log.info(
                "Operation: {}\nIssuance: {}\n" +
                        "Local entity ID: {}\nRemote entity ID: {}\n" +
                        "Recipient: {}\nBinding: {}\n" +
                        "Message: {}",
                message.getLocalName(),
                issuance,
                pairing.getLocalEntityId(),
                pairing.getRemoteEntityId(),
                recipient,
                binding,
                toString(message));
    }

    private String toString(Node node) {

        // Redaction works on a deep clone, so the DOM that marshall produced for the message is
        // never altered by the logger.
        if (redactXMLSignatures) {
            node = node.cloneNode(true);
            redact(node, XPATH_SIGNATURE_VALUE);
        }

        return (prettyPrintXML) ? SerializeSupport.prettyPrintXML(node) : SerializeSupport.nodeToString(node);
    }

    /**
     * One compiled XPathExpression is shared by all instances and threads, and JAXP does not
     * promise that such an expression is thread-safe. The class-wide lock therefore serialises
     * evaluation, and each matched element's text content is replaced.
     */
    @SneakyThrows
    private static synchronized void redact(Node node, XPathExpression expression) {
        NodeList nodes = (NodeList)expression.evaluate(node, XPathConstants.NODESET);

        for (int i=0;i<nodes.getLength();i++) {
            nodes.item(i).setTextContent(REDACTED);
        }
    }

    /**
     * Turning this off logs signature values unredacted.
     */
    public void setRedactXMLSignatures(boolean redactXMLSignatures) {
        this.redactXMLSignatures = redactXMLSignatures;
    }

    /**
     * With pretty printing off, the node is serialised as a compact string.
     */
    public void setPrettyPrintXML(boolean prettyPrintXML) {
        this.prettyPrintXML = prettyPrintXML;
    }

}

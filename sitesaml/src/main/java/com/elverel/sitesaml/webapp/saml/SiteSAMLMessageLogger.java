/*
 * Extends the library's message logger to report the cryptographic algorithms seen in messages.
 * After the parent logs a message whose issuance is REMOTE, two precompiled XPath expressions
 * collect every Algorithm attribute of DigestMethod and SignatureMethod elements. Each value is
 * published as a SAMLCryptoAlgorithmReportingEvent tagged DIGEST or SIGNATURE.
 */
package com.elverel.sitesaml.webapp.saml;

import com.vallalor.opensaml.Issuance;
import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.impl.MessageLoggerImpl;
import com.elverel.sitesaml.webapp.telemetry.SAMLCryptoAlgorithmReportingEvent;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.springframework.context.ApplicationEventPublisher;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SiteSAMLMessageLogger extends MessageLoggerImpl {

    /**
     * Compiled once and shared by all instances; XPathExpression is not thread-safe in JAXP, which
     * is why getXpathValues is synchronized on the class.
     */
    private static final XPathExpression XPATH_DIGEST_ALGO;
    private static final XPathExpression XPATH_SIGNATURE_ALGO;
    @NonNull
    private final ApplicationEventPublisher m_applicationEventPublisher;

    static {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            // local-name() matches the element whatever its namespace prefix, and "//" searches
            // the whole message.
            XPATH_DIGEST_ALGO = xpath.compile("//*[local-name()='DigestMethod']/@Algorithm");
            XPATH_SIGNATURE_ALGO = xpath.compile("//*[local-name()='SignatureMethod']/@Algorithm");
        } catch (XPathExpressionException e) {
            // A compile failure fails class initialization, so no instance can be created.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void logMessage(final SAMLPairing pairing, final Issuance issuance, final Node message, final String recipient, final String binding) {
        // The parent logs every message first, whatever its issuance.
        super.logMessage(pairing, issuance, message, recipient, binding);

        if (issuance == Issuance.REMOTE) {
            // One event per occurrence, so a message with two references using the same digest
            // publishes two events.
            for (final String digestAlgorithm : getXpathValues(message, XPATH_DIGEST_ALGO)) {
                m_applicationEventPublisher.publishEvent(new SAMLCryptoAlgorithmReportingEvent(
                        this, digestAlgorithm, SAMLCryptoAlgorithmReportingEvent.AlgorithmCategory.DIGEST));
            }

            for (final String signatureAlgorithm : getXpathValues(message, XPATH_SIGNATURE_ALGO)) {
                m_applicationEventPublisher.publishEvent(new SAMLCryptoAlgorithmReportingEvent(
                        this, signatureAlgorithm, SAMLCryptoAlgorithmReportingEvent.AlgorithmCategory.SIGNATURE));
            }
        }
    }

    /**
     * SneakyThrows rethrows XPathExpressionException unchecked; the static synchronized method
     * locks the class, so all evaluations run one at a time.
     */
    @SneakyThrows
    private static synchronized List<String> getXpathValues(final Node node, final XPathExpression expression) {
        final NodeList nodes = (NodeList) expression.evaluate(node, XPathConstants.NODESET);

        final List<String> result = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            final Node item = nodes.item(i);
            // For an attribute node, the text content is the attribute value.
            result.add(item.getTextContent());
        }
        return result;
    }

    public SiteSAMLMessageLogger(@NonNull ApplicationEventPublisher applicationEventPublisher) {
        this.m_applicationEventPublisher = applicationEventPublisher;
    }
}

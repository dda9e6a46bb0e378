/*
 * Callback that records one SAML message with its issuing side, recipient and binding.
 */
package com.vallalor.opensaml;

import org.opensaml.core.xml.XMLObject;

@FunctionalInterface
public interface MessageLogger {

    void logMessage(SAMLPairing pairing, Issuance issuance, XMLObject message, String recipient, String binding);
}

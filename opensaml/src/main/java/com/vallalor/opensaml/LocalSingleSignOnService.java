/*
 * Combines receiving authentication requests with sending responses in one contract.
 */
package com.vallalor.opensaml;

public interface LocalSingleSignOnService extends AuthnRequestReceiver, ResponseSender {

}

/*
 * Combines receiving responses with sending authentication requests in one contract.
 */
package com.vallalor.opensaml;

public interface LocalAssertionConsumerService extends ResponseReceiver, AuthnRequestSender {

}

/*
 * Combines receiving logout requests or responses with sending both kinds.
 */
package com.vallalor.opensaml;

public interface LocalSingleLogoutService extends LogoutRequestOrResponseReceiver, LogoutRequestSender, LogoutResponseSender {

}

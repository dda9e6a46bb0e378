/*
 * Tells a MessageLogger which side issued a logged message.
 */
package com.vallalor.opensaml;

public enum Issuance {
    LOCAL,
    REMOTE,
}

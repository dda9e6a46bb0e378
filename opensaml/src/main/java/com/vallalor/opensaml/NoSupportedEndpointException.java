/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.vallalor.opensaml;

public class NoSupportedEndpointException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public NoSupportedEndpointException(String message)
    {
        super(message);
    }

}

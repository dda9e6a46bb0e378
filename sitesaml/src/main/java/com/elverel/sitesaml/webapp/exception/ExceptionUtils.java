package com.elverel.sitesaml.webapp.exception;

import com.elverel.sitesaml.shared.model.SiteSAMLException;

import java.util.function.Function;

import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Exception handling utilities.
 */
public class ExceptionUtils {

  /**
   * Produces the a message from {@link SiteSAMLException}, else null.
   */
  public static final Function<Throwable, String> SITESAML_EXCEPTION_MESSAGE_FUNCTION =
      error -> (error instanceof SiteSAMLException) ? ((SiteSAMLException) error).getLocalizedMessage() : null;

  /**
   * Produces the http status from {@link SiteSAMLException}, else null.
   */
  public static final Function<Throwable, HttpStatus> SITESAML_EXCEPTION_HTTP_STATUS_FUNCTION =
      error -> (error instanceof SiteSAMLException) ? ((SiteSAMLException) error).getHttpStatus() : null;

  /**
   * Produces the message from every exception.
   */
  public static final Function<Throwable, String> ROOT_CAUSE_FUNCTION = error -> error.getLocalizedMessage();

  /**
   * Produces the redacted exception class from {@link AuthenticationException} to protect against passive username
   * harvesting, else null.
   */
  public static final Function<Throwable, String> REDACTED_EXCEPTION_CLASS_FUNCTION = error -> {
    if (error instanceof LockedException) {
      return LockedException.class.getSimpleName();
    }
    if (error instanceof DisabledException) {
      return DisabledException.class.getSimpleName();
    }
    if (error instanceof CredentialsExpiredException) {
      return CredentialsExpiredException.class.getSimpleName();
    }
    // An unknown username is reported as bad credentials, so callers cannot tell a missing user
    // from a wrong password.
    if (error instanceof BadCredentialsException || error instanceof UsernameNotFoundException) {
      return BadCredentialsException.class.getSimpleName();
    }
    return null;
  };

  /**
   * Walks the cause chain and applies the {@link Function}.
   *
   * @param error the top level error
   * @param function the function to apply
   * @param <T> the type that the function returns
   * @return the return value of the function
   */
  public static <T> T getRootCauseMessage(final Throwable error, final Function<Throwable, T> function) {
    // Returns the last non-null result along the chain, which is the one from the deepest cause.
    // For A caused by B caused by C, where the function gives "a" for A, null for B and "c" for C,
    // the result is "c". If every result is null, the result is null, and a null error also gives
    // null.
    T message = null;
    Throwable next = error;
    Throwable nextNext = next;
    while (next != null) {
      final T newMessage = function.apply(next);
      message = (newMessage != null) ? newMessage : message;

      // nextNext moves two causes per pass while next moves one. If the chain loops back on
      // itself, the two meet, so the walk always ends.
      nextNext = (nextNext != null) ? nextNext.getCause() : null;
      nextNext = (nextNext != null) ? nextNext.getCause() : null;

      if (next == nextNext) {
        // protects against infinite recursions that are sometimes present in exceptions
        break;
      }

      next = next.getCause();
    }
    return message;
  }

  /**
   * Iterates through the throwable causes to find a cause of type <pre>target</pre>.
   *
   * @param exception the exception to examine
   * @param target the target exception class
   * @param <T> the target exception type
   * @return a cause of the given target type, or null if none is found
   */
  @SuppressWarnings("unchecked")
  public static <T extends Throwable> T getCauseOfType(final Throwable exception, final Class<T> target) {
    // Because the walk keeps the deepest match, this returns the innermost cause of the target
    // type, including subclasses, not the outermost.
    return (T) getRootCauseMessage(exception, t -> target.isAssignableFrom(t.getClass()) ? t : null);
  }

}

/*
 * Holds a login token: its UUID id, a serializable authentication payload and an expiry instant.
 * The password is passed to the SaltedPasswordChecker superclass.
 */
package com.elverel.sitesaml.core.storage.model;

import com.elverel.sitesaml.core.SaltedPasswordChecker;
import com.elverel.sitesaml.core.util.MoreObjects;

import java.io.Serializable;
import java.time.Instant;
import java.util.UUID;

public class LoginToken extends SaltedPasswordChecker implements Identifiable<UUID>, Serializable
{
   private static final long serialVersionUID = 200880879614011119L;

   private final Instant m_expiration;
   /**
    * Typed as Serializable so the payload can be serialized along with the token, which is itself
    * Serializable.
    */
   private final Serializable m_authentication;
   private final UUID m_id;
   
   public LoginToken(UUID id,
            Serializable authentication,
            Instant expiration,
            String password)
   {
      super(password);

      this.m_id = id;
      this.m_expiration = expiration;
      this.m_authentication = authentication;
   }

   public Instant getExpiration()
   {
      return m_expiration;
   }
   
   public Serializable getAuthentication()
   {
      return m_authentication;
   }

   @Override
   public UUID getId()
   {
      return m_id;
   }
   

   @Override
   public String toString()
   {
      String sep = ", ";
      // Builds on the superclass toString and lists expiration, authentication and id, with
      // authentication going through addNullEmptyOrOmit.
      return MoreObjects.toStringHelper(super.toString())
            .add("expiration", m_expiration).add(sep)
            .addNullEmptyOrOmit("authentication", m_authentication).add(sep)
            .add("id", m_id)
            .toString();
   }
}

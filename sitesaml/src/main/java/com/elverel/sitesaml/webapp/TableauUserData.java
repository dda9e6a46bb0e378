/*
 * Holds a user's name data as an immutable value whose one required field, a non-blank userName,
 * doubles as the email address. Jackson builds it through the annotated constructor. Because
 * getter auto-detection is off, Jackson writes only the explicitly annotated accessors, so the
 * nullable *_orNull getters carry the JSON properties while the Optional getters serve Java
 * callers. Equality and hashing cover all five fields.
 */
package com.elverel.sitesaml.webapp;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.springframework.util.Assert;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class TableauUserData implements Serializable {
  private static final long serialVersionUID = -2979339963590826612L;
  private final String m_userName; // the user's email address
  private final String m_authUserId;
  private final String m_firstName;
  private final String m_lastName;
  private final String m_fullName;

  @JsonCreator
  public TableauUserData(@JsonProperty("userName") String userName,
                         @JsonProperty("authUserId") String authUserId,
                         @JsonProperty("firstName") String firstName,
                         @JsonProperty("lastName") String lastName,
                         @JsonProperty("fullName") String fullName) {
    // Only userName is validated; every other field may be null.
    Assert.hasText(userName, "userName must not be blank");

    m_userName = userName;
    m_authUserId = authUserId;
    m_firstName = firstName;
    m_lastName = lastName;
    m_fullName = fullName;
  }

  /**
   * Returns the first/last name for the user, or their full name, or their username, in that precedence order.
   *
   * @return the first/last name for the user, or their full name, or their username, in that precedence order.
   */
  public String getDisplayName() {
    // First name F with last name L gives "F L", and F alone gives "F". A last name without a
    // first name is ignored, so fullName and then userName are used instead. Only null is skipped,
    // so an empty first name still wins and yields "" or " L".
    if (m_firstName != null) {
      final var displayName = new StringBuilder(m_firstName);

      if (m_lastName != null)
        displayName.append(" ").append(m_lastName);

      return displayName.toString();
    }
    else if (m_fullName != null)
      return m_fullName;
    else
      return m_userName;
  }

  @JsonProperty("userName")
  public String getUserName() {
    return m_userName;
  }

  public Optional<String> getAuthUserId() {
    return Optional.ofNullable(m_authUserId);
  }

  @JsonProperty("authUserId")
  public String getAuthUserId_orNull() {
    return m_authUserId;
  }

  /**
   * No separate email is stored; this returns the same value as getUserName.
   */
  public String getEmail() {
    return m_userName;
  }

  public Optional<String> getFirstName() {
    return Optional.ofNullable(m_firstName);
  }

  @JsonProperty("firstName")
  public String getFirstName_orNull() {
    return m_firstName;
  }

  public Optional<String> getLastName() {
    return Optional.ofNullable(m_lastName);
  }

  @JsonProperty("lastName")
  public String getLastName_orNull() {
    return m_lastName;
  }

  public Optional<String> getFullName() {
    return Optional.ofNullable(m_fullName);
  }

  @JsonProperty("fullName")
  public String getFullName_orNull() {
    return m_fullName;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final var that = (TableauUserData) o;
    return Objects.equals(m_userName, that.m_userName) &&
        Objects.equals(m_authUserId, that.m_authUserId) &&
        Objects.equals(m_firstName, that.m_firstName) &&
        Objects.equals(m_lastName, that.m_lastName) &&
        Objects.equals(m_fullName, that.m_fullName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(m_userName, m_authUserId, m_firstName, m_lastName, m_fullName);
  }
}

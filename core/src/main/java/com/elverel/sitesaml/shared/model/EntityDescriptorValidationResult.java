/*
 * Collects the findings of a metadata check: a mutable list of kind-plus-text messages, the IdP's
 * entity ID and a digest string. Jackson builds the outer object through the no-argument
 * constructor and setters. Each message is built through its annotated constructor, because its
 * fields are final.
 */
package com.elverel.sitesaml.shared.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of checking a remote IdP entity descriptor. Stored as JSON with the site
 * configuration and returned by the validation API.
 */
public class EntityDescriptorValidationResult {

    /**
     * One finding of the validation.
     */
    public static class ValidationMessage {

        /**
         * Jackson writes enum constants by name, so renaming one makes stored results that use the
         * old name unreadable.
         */
        public enum Kind {
            GENERIC,
            LOGOUT_NOT_SUPPORTED,
            INSECURE_ENDPOINT
        }

        private final Kind m_kind;
        private final String m_message;

        /**
         * Both values come from the JSON keys kind and message; a missing key leaves the field
         * null.
         */
        @JsonCreator
        public ValidationMessage(@JsonProperty("kind") Kind kind, @JsonProperty("message") String message) {
            m_kind = kind;
            m_message = message;
        }

        public Kind getKind() {
            return m_kind;
        }

        public String getMessage() {
            return m_message;
        }
    }

    private String m_authenticatedBy;
    private String m_identityProviderEntityId;
    /**
     * Starts empty, so addValidationMessage works on a new instance. After
     * setValidationMessages(null), the next add throws.
     */
    private List<ValidationMessage> m_validationMessages = new ArrayList<>();

    public EntityDescriptorValidationResult() {
    }

    /**
     * A digest of the IdP's SSO endpoints and entity ID.
     */
    public String getAuthenticatedBy() {
        return m_authenticatedBy;
    }

    public void setAuthenticatedBy(String authenticatedBy) {
        m_authenticatedBy = authenticatedBy;
    }

    public String getIdentityProviderEntityId() {
        return m_identityProviderEntityId;
    }

    public void setIdentityProviderEntityId(String identityProviderEntityId) {
        m_identityProviderEntityId = identityProviderEntityId;
    }

    /**
     * Returns the live list, so changes made by a caller show up in this object.
     */
    public List<ValidationMessage> getValidationMessages() {
        return m_validationMessages;
    }

    public void setValidationMessages(List<ValidationMessage> validationMessages) {
        m_validationMessages = validationMessages;
    }

    public void addValidationMessage(ValidationMessage message) {
        m_validationMessages.add(message);
    }
}

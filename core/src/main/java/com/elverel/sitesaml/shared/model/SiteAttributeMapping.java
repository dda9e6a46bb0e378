/*
 * Converts a site's attribute-name choices to a flat string map and back, so storage can keep them
 * as key-value pairs. asMap always writes all five keys in a fixed order, with null for unset
 * names. fromMap reads the same keys back. Only useFullName is converted, through its text form.
 */
package com.elverel.sitesaml.shared.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names of the IdP attributes that give a site's user data. An empty mapping means the NameID is
 * used. Persisted as the map of asMap, whose keys are the property names.
 */
public class SiteAttributeMapping {

    private static final String EMAIL_MAPPING = "emailMapping";
    private static final String FIRST_NAME_MAPPING = "firstNameMapping";
    private static final String LAST_NAME_MAPPING = "lastNameMapping";
    private static final String FULL_NAME_MAPPING = "fullNameMapping";
    /**
     * These strings are the stored keys; renaming one leaves stored maps unreadable for that
     * property.
     */
    private static final String USE_FULL_NAME = "useFullName";

    private String m_emailMapping;
    private String m_firstNameMapping;
    private String m_lastNameMapping;
    private String m_fullNameMapping;
    private boolean m_useFullName;

    public SiteAttributeMapping() {
    }

    /**
     * Rebuilds a mapping from the map asMap gives. Missing keys leave their property unset.
     */
    public static SiteAttributeMapping fromMap(Map<String, String> map) {
        SiteAttributeMapping mapping = new SiteAttributeMapping();
        // A missing key gives null, which the getter then returns as is.
        mapping.m_emailMapping = map.get(EMAIL_MAPPING);
        mapping.m_firstNameMapping = map.get(FIRST_NAME_MAPPING);
        mapping.m_lastNameMapping = map.get(LAST_NAME_MAPPING);
        mapping.m_fullNameMapping = map.get(FULL_NAME_MAPPING);
        // parseBoolean returns true only for "true" in any letter case. A missing key, "yes" or
        // "1" all give false.
        mapping.m_useFullName = Boolean.parseBoolean(map.get(USE_FULL_NAME));
        return mapping;
    }

    /**
     * The properties as a map keyed by property name; useFullName is "true" or "false".
     */
    public Map<String, String> asMap() {
        // LinkedHashMap keeps insertion order, so toString and the stored form list the keys in
        // the order written below.
        Map<String, String> map = new LinkedHashMap<>();
        // A null value is put as is; fromMap turns it back into null, so an unset name survives
        // the round trip.
        map.put(EMAIL_MAPPING, m_emailMapping);
        map.put(FIRST_NAME_MAPPING, m_firstNameMapping);
        map.put(LAST_NAME_MAPPING, m_lastNameMapping);
        map.put(FULL_NAME_MAPPING, m_fullNameMapping);
        // Always "true" or "false", never null, so a round trip through fromMap restores the flag
        // exactly.
        map.put(USE_FULL_NAME, String.valueOf(m_useFullName));
        return map;
    }

    public String getEmailMapping() {
        return m_emailMapping;
    }

    public void setEmailMapping(String emailMapping) {
        m_emailMapping = emailMapping;
    }

    public String getFirstNameMapping() {
        return m_firstNameMapping;
    }

    public void setFirstNameMapping(String firstNameMapping) {
        m_firstNameMapping = firstNameMapping;
    }

    public String getLastNameMapping() {
        return m_lastNameMapping;
    }

    public void setLastNameMapping(String lastNameMapping) {
        m_lastNameMapping = lastNameMapping;
    }

    public String getFullNameMapping() {
        return m_fullNameMapping;
    }

    public void setFullNameMapping(String fullNameMapping) {
        m_fullNameMapping = fullNameMapping;
    }

    /**
     * True when the full name attribute is used instead of first and last name.
     */
    public boolean getUseFullName() {
        return m_useFullName;
    }

    public void setUseFullName(boolean useFullName) {
        m_useFullName = useFullName;
    }

    @Override
    public String toString() {
        // Prints the map form, for example SiteAttributeMapping{emailMapping=mail,
        // firstNameMapping=null, lastNameMapping=null, fullNameMapping=null, useFullName=false}.
        return getClass().getSimpleName() + asMap();
    }
}

package com.vallalor.opensaml;

import java.util.Set;

import lombok.Data;

/**
 * A Customization declaring expected values for AudienceRestriction Audience
 * fields.
 */
@Data
public class ValidAudiencesCustomization {

    private final Set<String> validAudiences;
}

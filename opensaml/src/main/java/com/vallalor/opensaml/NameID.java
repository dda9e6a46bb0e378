/*
 * Immutable, serializable name identifier built through a Lombok builder; only value is required,
 * and a null value throws NullPointerException.
 */
package com.vallalor.opensaml;

import java.io.Serializable;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
public class NameID implements Serializable
{
    private static final long serialVersionUID = 1L;

    @NonNull
    private String value;
    private String format;
    private String nameQualifier;
    private String spNameQualifier;
    private String spProvidedID;

}

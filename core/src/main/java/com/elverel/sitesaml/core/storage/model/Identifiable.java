/*
 * Contract for stored objects that expose an identifier of type T.
 */
package com.elverel.sitesaml.core.storage.model;

public interface Identifiable<T>
{
   public T getId();

}

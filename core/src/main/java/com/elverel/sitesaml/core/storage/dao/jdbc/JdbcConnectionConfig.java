/*
 * A plain mutable bean of JDBC settings. Every field starts as null or false until a binder calls
 * the setters, and nothing here checks or combines the values.
 */
package com.elverel.sitesaml.core.storage.dao.jdbc;

/**
 * JDBC connection settings, bound from the "jdbc.*" properties.
 */
public class JdbcConnectionConfig
{
   /**
    * Stored as given, with no check that it is a JDBC URL.
    */
   private String m_url;
   private String m_driver;
   /**
    * Defaults to false, so SSL parameters are added only when set explicitly.
    */
   private boolean m_sslEnabled;
   private String m_username;
   private String m_password;

   public String getUrl()
   {
      return m_url;
   }

   public void setUrl(String url)
   {
      m_url = url;
   }

   public String getDriver()
   {
      return m_driver;
   }

   public void setDriver(String driver)
   {
      m_driver = driver;
   }

   /**
    * When set, the SSL parameters are appended to the URL.
    */
   public boolean getSslEnabled()
   {
      return m_sslEnabled;
   }

   public void setSslEnabled(boolean sslEnabled)
   {
      m_sslEnabled = sslEnabled;
   }

   public String getUsername()
   {
      return m_username;
   }

   public void setUsername(String username)
   {
      m_username = username;
   }

   public String getPassword()
   {
      return m_password;
   }

   public void setPassword(String password)
   {
      m_password = password;
   }
}

package com.elverel.sitesaml.webapp;

import org.springframework.session.web.http.DefaultCookieSerializer;

/**
 * Session cookie serializer that writes the cookie's SameSite attribute.
 */
public class SameSiteSettingCookieSerializer extends DefaultCookieSerializer {
}

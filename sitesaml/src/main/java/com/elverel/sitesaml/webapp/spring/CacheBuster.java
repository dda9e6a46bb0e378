/*
 * Holds the application version and its MD5 hex digest in static fields, which are set when Spring
 * calls configure and are empty strings until then. Templates read them through the CacheBuster
 * shared variable.
 */
package com.elverel.sitesaml.webapp.spring;

import com.elverel.sitesaml.webapp.SiteSAMLConfig;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;

@Component
public class CacheBuster {
	private static String s_version = "";
	private static String s_hash = "";

	@Autowired
	public void configure(SiteSAMLConfig config) {
		s_version = config.getVersion();
		s_hash = DigestUtils.md5DigestAsHex(s_version.getBytes(StandardCharsets.UTF_8));
	}

	public static String getHash() {
		return s_hash;
	}

	public static String getVersion() {
		return s_version;
	}
}

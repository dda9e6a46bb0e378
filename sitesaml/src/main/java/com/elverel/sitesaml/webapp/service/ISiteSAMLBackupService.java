/*
 * Declares backup export to a stream, import from a stream, and a clear operation.
 */
package com.elverel.sitesaml.webapp.service;

import java.io.InputStream;
import java.io.OutputStream;

public interface ISiteSAMLBackupService {

	void exportBackup(OutputStream os) throws Exception;

	void importBackup(InputStream is) throws Exception;

	void clear();

}

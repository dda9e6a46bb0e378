/*
 * Exposes three private endpoints that hand all backup work to the backup service. The download
 * sets JSON headers and then has the service stream an export straight into the response. The
 * upload imports a multipart file only when it is not empty. The clear endpoint calls the
 * service's clear operation. The config is read only for the host used in the download filename.
 */
package com.elverel.sitesaml.webapp.controller;

import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.service.ISiteSAMLBackupService;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * Controller for backup & restore operations.
 */
@Controller
public class PrivateController {
    /**
     * Read only for the external URL host that names the downloaded file.
     */
    @Autowired
    private SiteSAMLConfig m_siteSAMLConfig;
    @Autowired
    private ISiteSAMLBackupService m_backupService;

    @RequestMapping(
        produces = MediaType.APPLICATION_JSON_VALUE,
        value = "/private/api/backup"
    )
    @ResponseBody
    void downloadBackup(final HttpServletResponse response) throws Exception {
        // Headers are set before the body is streamed, since the response may be committed once
        // writing starts.
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The filename comes from the external URL host. A host of "sso.local" gives
        // "sitesaml_backup_sso.local.json".
        response.addHeader(HttpHeaders.CONTENT_DISPOSITION, String.format(
            "attachment; filename=\"sitesaml_backup_%s.json\"",
            m_siteSAMLConfig.getExternalUrl().getHost()
        ));
        // The service writes the body itself into the servlet stream, so this method returns
        // nothing even though it is marked as the response body.
        m_backupService.exportBackup(response.getOutputStream());
    }

    /**
     * Only POST multipart requests reach this handler, and the file must come in the part named
     * backup.
     */
    @RequestMapping(
        value = "/private/api/backup",
        method = RequestMethod.POST,
        consumes = MediaType.MULTIPART_FORM_DATA_VALUE
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void uploadBackup(final @RequestParam("backup") MultipartFile backup) throws Exception {
        // An empty upload imports nothing and still answers 204.
        if (!backup.isEmpty()) {
            // Any exception from the import propagates out of the handler, so the 204 status
            // applies only when the import returns normally.
            m_backupService.importBackup(backup.getInputStream());
        }
    }

    /**
     * Like the upload, this is POST only and answers 204 with no body once the service returns.
     */
    @RequestMapping(
        value = "/private/api/clear",
        method = RequestMethod.POST
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void clear() throws Exception {
        m_backupService.clear();
    }
}

package com.elverel.sitesaml.webapp;

import com.elverel.sitesaml.core.PredefinedSAMLSupportGeneration;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Contains the configuration for the SiteSAML application, bound from the properties with the prefix {@code sitesaml}.
 *
 */
@Component
@Validated
@ConfigurationProperties(prefix = "sitesaml", ignoreUnknownFields = false)
public class SiteSAMLConfig {
  
    /**
     * Default constructor
     */
    public SiteSAMLConfig() {
        // Spring creates this bean empty and fills each field through its setter. Because
        // ignoreUnknownFields is false, any unrecognized sitesaml property makes startup fail
        // instead of being ignored.
        ;
    }

    
    
    /** The scheme/host/port that we use to build absolute URLs which point back to SiteSAML, from the point of view of external components (i.e.
     * users visiting from a web browser). */
    @NotNull
    private URL m_externalUrl;

    /** The semantic version of this release of SiteSAML */
    @NotNull
    private String m_version;
    
    /** Regular expression to use to check if IP addresses are private or not.  This parameter is deprecated; use
     * {@link #m_remoteSPEntityIdRegexWhitelist} instead. */
    @NotNull
    @Deprecated
    private Pattern m_privateIpRegex;

    /** A list of resources that contain SAML 2 {@code EntityDescriptor}s for the remote SPs that we are supporting. */
    @SuppressWarnings("deprecation")
    private List<Resource> m_remoteSPEntityDescriptors = new ArrayList<>();

    /** Regular expressions to use to check if SP entity IDs are OK with us or not.  This replaces {@link #m_privateIpRegex}. */
    private List<Pattern> m_remoteSPEntityIdRegexWhitelist = new ArrayList<>();

    /** Suffix to add to the URL when looking up {@code EntityDescriptor} metadata from an SP. */
    @NotNull
    private String m_remoteSPEntityDescriptorDownloadUrlSuffix;
    
    /** SAML 2 certificate for use by this IdP and passed as a resource. */
    @NotNull
    private Resource m_localIdPCertificate;

    /** SAML 2 private key for use by this IdP and passed as a resource. */
    @NotNull
    private Resource m_localIdPPrivateKey;

    /** The predefined way in which the key material for this IdP is generated. */
    @NotNull
    private PredefinedSAMLSupportGeneration m_localIdPSAMLSupportGeneration;

    /**
     * The predefined way in which key material is generated for newly-created sites.
     */
    @NotNull
    private PredefinedSAMLSupportGeneration m_localSPSAMLSupportGenerationForNewSites;
    
    /** If {@code true} then use the keys from the configuration for SAML support generation. */
    @NotNull
    private Boolean m_useConfigKeysForSAMLSupportGeneration;

    /** Set of digest algorithms that are blocked. */
    private Set<String> m_blocklistedDigestAlgorithms = Collections.emptySet();

    /** Minimum number of RSA key bits. */
    private int m_minimumRSAKeyLength;

    /** Minimum (inclusive) ECC key bits. */
    private int m_minimumECCKeyLength;

    /** Identity provider to use when SiteSaml first starts up. */
    @NotNull
    private UUID m_defaultIdentityProviderAlias;
    
    /** Indicates whether the database should be initialized on SiteSAML startup or not. */
    private Boolean m_initializeStorageOnStartup;

    /** Indicates whether the admin logs should be purged periodically or not. */
    private Boolean m_purgeAdminLogs;
      
    /** The format for our access log */
    @NotNull
    private String m_accessLogFormat;
    
    /** A cron expression that identifies when the periodic task will be run to clean up admin logs once they are old enough. */
    @NotNull
    private String m_purgeAdminLogsCron;
    
    /**
     * The amount of time that needs to pass for a given admin log to be purged. For example, if this parameter is set to "6", then all log rows
     * which are older than 6 hours are removed from the database.
     */
    @NotNull
    private Long m_purgeAdminLogsOlderThanHours;

    
    /**
     * Corresponds to the SSOSessionDurationSeconds field of an identity provider; this acts as a default in case it isn't specified in the database.
     */
    @NotNull
    private Integer m_defaultSSOSessionDurationSeconds;

    /**
     * Indicates whether AuthN requests from SPs should be treated as if they all came through with a ForceAuthN of {@code true}. Defaults to
     * {@code false}.
     */
    private Boolean m_forceAuthN = false;
    
    /** The maximum age for cookies that we put out, in seconds */
    @NotNull
    private Integer m_maxCookieAgeSeconds;

    /** Acceptable difference between this server's clock and SPs' clocks, in seconds. */
    @NotNull
    private Integer m_responseSkewSeconds;

    /** if present, redirect to this URL for errors we encounter. */
    private URL errorRedirectUrl;

    /** Port number on which to listen for HTTP connections. */
    private Integer m_httpPort;
    
    /** Indicates whether HTTP requests should be automatically redirected to HTTPS or not. */
    private boolean m_redirectToHttps;

    /** Indicates whether the configuration files should be monitored for changes and reloaded into memory as necessary or not. */
    private boolean m_monitorConfigFiles;

    /** whether to redact the XML signature from messages in SAML message logs */
    private Boolean m_redactXMLSignatures = true;

    /** the number of milliseconds during which if there is a login message more than {@code m_maxNumberOfSAMLMessagesPerSession} received, we block
     * further logins for the session. */
    @NotNull
    private Integer m_loginCycleDetectionWindowMillis;    
    
    /** the max number of SAML messages that can be received for a session in the {@code m_loginCycleDetectionWindowMillis} time window; login re-try
     * exceeding this will be blocked. */
    @NotNull
    private Integer m_maxNumberOfSAMLMessagesPerSession;

    /** The ID of the identity provider that should be used by support users */
    private UUID m_supportUserIdentityProviderAlias;
    
    /** The MFA AuthnContextClassRef value to use when doing step-up authN. */
    private String m_mfaAuthnContextClassRef;


    
    /**
     * SiteSAMLMessageSender reads this once in its constructor, so a change made after that sender
     * is built does not reach the rendered page.
     */
    public URL getExternalUrl() {
        return m_externalUrl;
    }

    public void setExternalUrl(URL externalUrl) {
        m_externalUrl = externalUrl;
    }

    public String getVersion() {
        return m_version;
    }

    public void setVersion(String version) {
        m_version = version;
    }
    
    @Deprecated
    public Pattern getPrivateIpRegex() {
        return m_privateIpRegex;
    }

    @Deprecated
    public void setPrivateIpRegex(Pattern privateIpRegex) {
        m_privateIpRegex = privateIpRegex;
    }

    /**
     * Starts as an empty list, not null, when no descriptors are configured.
     */
    @Deprecated
    public List<Resource> getRemoteSPEntityDescriptors() {
        return m_remoteSPEntityDescriptors;
    }
    
    public void setRemoteSPEntityDescriptors(List<Resource> remoteSPEntityDescriptors) {
        m_remoteSPEntityDescriptors = remoteSPEntityDescriptors;
    }

    /**
     * Starts as an empty list, not null, when no patterns are configured.
     */
    public List<Pattern> getRemoteSPEntityIdRegexWhitelist() {
        return m_remoteSPEntityIdRegexWhitelist;
    }

    public void setRemoteSPEntityIdRegexWhitelist(List<Pattern> entityIdWhitelist) {
        m_remoteSPEntityIdRegexWhitelist = entityIdWhitelist;
    }

    public String getRemoteSPEntityDescriptorDownloadUrlSuffix() {
        return m_remoteSPEntityDescriptorDownloadUrlSuffix;
    }

    public void setRemoteSPEntityDescriptorDownloadUrlSuffix(String remoteSPEntityDescriptorDownloadUrlSuffix) {
        m_remoteSPEntityDescriptorDownloadUrlSuffix = remoteSPEntityDescriptorDownloadUrlSuffix;
    }

    public Resource getLocalIdPPrivateKey() {
        return m_localIdPPrivateKey;
    }
    
    public void setLocalIdPPrivateKey(Resource localIdPPrivateKey) {
        m_localIdPPrivateKey = localIdPPrivateKey;
    }

    public Resource getLocalIdPCertificate() {
        return m_localIdPCertificate;
    }
    
    public void setLocalIdPCertificate(Resource localIdPCertificate) {
        m_localIdPCertificate = localIdPCertificate;
    }

    public PredefinedSAMLSupportGeneration getLocalIdPSAMLSupportGeneration() {
        return m_localIdPSAMLSupportGeneration;
    }
    public void setLocalIdPSAMLSupportGeneration(PredefinedSAMLSupportGeneration generation) {
        m_localIdPSAMLSupportGeneration = generation;
    }

    public PredefinedSAMLSupportGeneration getLocalSPSAMLSupportGenerationForNewSites() {
        return m_localSPSAMLSupportGenerationForNewSites;
    }

    public void setLocalSPSAMLSupportGenerationForNewSites(PredefinedSAMLSupportGeneration generation) {
        m_localSPSAMLSupportGenerationForNewSites = generation;
    }

    public Boolean getUseConfigKeysForSAMLSupportGeneration() {
        return m_useConfigKeysForSAMLSupportGeneration;
    }

    public void setUseConfigKeysForSAMLSupportGeneration(Boolean useConfigKeysForSAMLSupportGeneration) {
        m_useConfigKeysForSAMLSupportGeneration = useConfigKeysForSAMLSupportGeneration;
    }

    public Set<String> getBlocklistedDigestAlgorithms() {
        // Returns a read-only view, so callers cannot change the blocklist. It is empty until the
        // setter has run.
        return Collections.unmodifiableSet(m_blocklistedDigestAlgorithms);
    }

    /**
     * Entries are lower-cased and trimmed before they are stored. For example, " SHA1 " and "sha1"
     * become the single entry "sha1". Lookups must use names normalized the same way. Collecting
     * into a set drops duplicates. A null collection or a null entry throws NullPointerException.
     */
    public void setBlocklistedDigestAlgorithms(Collection<String> blocklistedDigestAlgorithms) {
        // Normalize the algorithm names to lower case without surrounding whitespace.
        Set<String> blocklist = blocklistedDigestAlgorithms.stream()
            .map(algorithm -> algorithm.toLowerCase().trim())
            .collect(Collectors.toSet());
        m_blocklistedDigestAlgorithms = blocklist;
    }
    
    /**
     * The field is a primitive, so it is 0 when the property is absent.
     */
    public int getMinimumRSAKeyLength() {
        return m_minimumRSAKeyLength;
    }

    public void setMinimumRSAKeyLength(int minimumRSAKeyLength) {
        this.m_minimumRSAKeyLength = minimumRSAKeyLength;
    }
    
    /**
     * Inclusive lower bound. Like the RSA minimum, it is 0 when the property is absent.
     */
    public int getMinimumECCKeyLength() {
        return m_minimumECCKeyLength;
    }

    public void setMinimumECCKeyLength(int minimumECCKeyLength) {
        this.m_minimumECCKeyLength = minimumECCKeyLength;
    }

    public  UUID getDefaultIdentityProviderAlias() {
        return m_defaultIdentityProviderAlias;
    }

    public void setDefaultIdentityProviderAlias(UUID defaultIdentityProviderAlias) {
        m_defaultIdentityProviderAlias = defaultIdentityProviderAlias;
    }
    
    public Boolean getInitializeStorageOnStartup() {
        return m_initializeStorageOnStartup;
    }
    
    public void setInitializeStorageOnStartup(Boolean initializeStorageOnStartup) {
        m_initializeStorageOnStartup = initializeStorageOnStartup;
    }
    
    public Boolean getPurgeAdminLogs() { 
        return m_purgeAdminLogs;
    }

    public void setPurgeAdminLogs(Boolean purgeAdminLogs) {
        m_purgeAdminLogs = purgeAdminLogs;
    }
    
    public String getAccessLogFormat() {
        return m_accessLogFormat;
    }

    public void setAccessLogFormat(String accessLogFormat) {
        m_accessLogFormat = accessLogFormat;
    }

    public String getPurgeAdminLogsCron() {
        return m_purgeAdminLogsCron;
    }

    public void setPurgeAdminLogsCron(String purgeAdminLogsCron) {
        m_purgeAdminLogsCron = purgeAdminLogsCron;
    }
    
    public Long getPurgeAdminLogsOlderThanHours() {
        return m_purgeAdminLogsOlderThanHours;
    }
    
    public void setPurgeAdminLogsOlderThanHours(long purgeAdminLogsOlderThanHours) {
        m_purgeAdminLogsOlderThanHours = purgeAdminLogsOlderThanHours;
    }
    
    public Integer getDefaultSSOSessionDurationSeconds() {
        return m_defaultSSOSessionDurationSeconds;
    }

    public void setDefaultSSOSessionDurationSeconds(int defaultSSOSessionDurationSeconds) {
        m_defaultSSOSessionDurationSeconds = defaultSSOSessionDurationSeconds;
    }
    
    /**
     * Returns false when the property is absent, because the field is initialized to false.
     */
    public Boolean getForceAuthN() {
        return m_forceAuthN;
    }

    public void setForceAuthN(boolean forceAuthN) {
        m_forceAuthN = forceAuthN;
    }

    public Integer getMaxCookieAgeSeconds() {
        return m_maxCookieAgeSeconds;
    }

    public void setMaxCookieAgeSeconds(Integer maxCookieAgeSeconds) {
        m_maxCookieAgeSeconds = maxCookieAgeSeconds;
    }

    public int getResponseSkewSeconds() {
        return m_responseSkewSeconds;
    }
    
    public void setResponseSkewSeconds(Integer responseSkewSeconds) {
        m_responseSkewSeconds = responseSkewSeconds;
    }

    public URL getErrorRedirectUrl() {
        return errorRedirectUrl;
    }

    public void setErrorRedirectUrl(URL errorRedirectUrl) {
        this.errorRedirectUrl = errorRedirectUrl;
    }

    public Integer getHttpPort() {
        return m_httpPort;
    }

    public void setHttpPort(int httpPort) {
        m_httpPort = httpPort;
    }
    
    /**
     * The field is a primitive, so it is false when the property is absent.
     */
    public boolean getRedirectToHttps() {
        return m_redirectToHttps;
    }
    
    public void setRedirectToHttps(boolean redirectToHttps) {
        m_redirectToHttps = redirectToHttps;
    }
    
    /**
     * The field is a primitive, so it is false when the property is absent.
     */
    public boolean getMonitorConfigFiles() {
        return m_monitorConfigFiles;
    }

    public void setMonitorConfigFiles(boolean monitorConfigFiles) {
        m_monitorConfigFiles = monitorConfigFiles;
    }

    public boolean getRedactXMLSignatures() {
        return m_redactXMLSignatures;
    }

    public void setRedactXMLSignatures(Boolean redactXMLSignatures) {
        m_redactXMLSignatures = redactXMLSignatures;
    }

    /**
     * Used together with the maximum message count. For example, with a window of 10000 and a
     * maximum of 5, a sixth SAML message within 10 seconds blocks further logins for the session.
     * SiteSAMLMessageSender reads this once in its constructor.
     */
    public Integer getLoginCycleDetectionWindowMillis() {
        return m_loginCycleDetectionWindowMillis;
    }

    public void setLoginCycleDetectionWindowMillis(Integer loginCycleDetectionWindowMillis) {
        m_loginCycleDetectionWindowMillis = loginCycleDetectionWindowMillis;
    }

    public Integer getMaxNumberOfSAMLMessagesPerSession() {
        return m_maxNumberOfSAMLMessagesPerSession;
    }

    public void setMaxNumberOfSAMLMessagesPerSession(Integer maxNumberOfSAMLMessagesPerSession) {
        m_maxNumberOfSAMLMessagesPerSession = maxNumberOfSAMLMessagesPerSession;
    }

    public  UUID getSupportUserIdentityProviderAlias() {
        return m_supportUserIdentityProviderAlias;
    }

    public void setSupportUserIdentityProviderAlias(UUID supportUserIdentityProviderAlias) {
        m_supportUserIdentityProviderAlias = supportUserIdentityProviderAlias;
    }

    public String getMfaAuthnContextClassRef() {
        return m_mfaAuthnContextClassRef;
    }

    public void setMfaAuthnContextClassRef(String mfaAuthnContextClassRef) {
        m_mfaAuthnContextClassRef = mfaAuthnContextClassRef;
    }
}

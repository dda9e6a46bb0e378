<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>User details</title>
</head>
<body>
<#if userDetails??>
<h1>User details</h1>
<table>
<tr><th>User name</th><td>${userDetails.userName!}</td></tr>
<tr><th>Email</th><td>${userDetails.email!}</td></tr>
<tr><th>Full name</th><td>${(userDetails.fullName.orElse(""))!}</td></tr>
<tr><th>Site</th><td>${(userDetails.siteId)!}</td></tr>
<tr><th>Authentication type</th><td>${(userDetails.authenticationType)!}</td></tr>
<tr><th>Authenticated by</th><td>${userDetails.authenticatedBy!}</td></tr>
<tr><th>Authenticated at</th><td>${(userDetails.authenticationInstant)!}</td></tr>
<tr><th>Single logout</th><td>${userDetails.singleLogoutSupported?string("yes", "no")}</td></tr>
</table>
<#if userDetails.externalAttributes?? && userDetails.externalAttributes?has_content>
<h2>Attributes</h2>
<table>
<#list userDetails.externalAttributes?keys as name>
<tr><th>${name}</th><td>${userDetails.externalAttributes[name]!}</td></tr>
</#list>
</table>
</#if>
<#if samlConfiguration??>
<h2>Site SAML configuration</h2>
<table>
<tr><th>SP entity ID</th><td>${samlConfiguration.spEntityId!}</td></tr>
<tr><th>ACS URL</th><td>${samlConfiguration.acsLocation!}</td></tr>
<tr><th>SP certificate</th><td>${samlConfiguration.spCertificateUrl!}</td></tr>
<tr><th>IdP SSO URL</th><td>${samlConfiguration.idpSingleSignOnUrl!}</td></tr>
<tr><th>Enabled</th><td>${(samlConfiguration.enabled?string("yes", "no"))!}</td></tr>
<tr><th>Test login</th><td>${samlConfiguration.testLoginUrl!}</td></tr>
</table>
</#if>
<form method="post" action="/public/logout">
<#if csrfToken??><input type="hidden" name="${csrfToken.parameterName}" value="${csrfToken.token}"></#if>
<button type="submit">Log out</button>
</form>
<#else>
<h1>Not logged in</h1>
</#if>
</body>
</html>

/*
 * Gives tests an HTTP client that acts like one browser session. The cookie store keeps whatever
 * the server sets, redirects come back unfollowed so tests can assert the status and Location, and
 * every request asks for HTML first. get, post, submit and logIn all go through send on the same
 * client, so cookies set by one call are sent on the next. The static helpers pull the first form
 * action, the hidden inputs or the Location header out of a response. Login tokens are minted on a
 * throwaway instance and then redeemed on the caller's.
 */
package com.elverel.sitesaml.webapp.onprem;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.web.util.HtmlUtils;

/**
 * A browser for the tests: keeps its cookies, follows no redirect by itself, prefers HTML.
 */
public final class Browser {
    /**
     * Matches only a form tag whose first attribute is a double-quoted action; group 1 is the URL
     * still HTML-escaped.
     */
    private static final Pattern FORM_ACTION = Pattern.compile("<form action=\"([^\"]*)\"");
    /**
     * Needs type, name and value in exactly that order, double-quoted; group 1 is the name, group
     * 2 the escaped value.
     */
    private static final Pattern HIDDEN_INPUT = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"");

    private final HttpClient m_client = HttpClient.newBuilder()
            .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    HttpResponse<String> get(String url) {
        return send(HttpRequest.newBuilder(URI.create(url)).GET());
    }

    HttpResponse<String> post(String url, Map<String, String> form) {
        // Only values are URL-encoded, as UTF-8, so a value "a b" is sent as "a+b"; the pair order
        // follows the map's iteration order.
        String body = form.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * Redeems a login token, minted through the private API for the given user JSON.
     */
    HttpResponse<String> logIn(String userJson) {
        // The token is minted on a separate client and redeemed here, so the session cookie set by
        // the redemption lands in this browser's store.
        return get(Browser.mintLoginToken(userJson));
    }

    /**
     * Posts the HTML form a page carries, as a browser would on load.
     */
    HttpResponse<String> submit(HttpResponse<String> page) {
        return post(formAction(page), formInputs(page));
    }

    static String formAction(HttpResponse<String> page) {
        Matcher m = FORM_ACTION.matcher(page.body());
        if (!m.find()) {
            // Fails the calling test and shows the whole body, so a missing form can be diagnosed
            // from the report.
            throw new AssertionError("No form in " + page.body());
        }
        // Unescaping turns "&amp;" in an escaped query string back into "&" before the URL is
        // posted to.
        return HtmlUtils.htmlUnescape(m.group(1));
    }

    public static Map<String, String> formInputs(HttpResponse<String> page) {
        // Keeps document order, and a repeated name keeps its last value. A page with no hidden
        // inputs gives an empty map, which submit would post as an empty body.
        Map<String, String> inputs = new LinkedHashMap<>();
        Matcher m = HIDDEN_INPUT.matcher(page.body());
        while (m.find()) {
            inputs.put(m.group(1), HtmlUtils.htmlUnescape(m.group(2)));
        }
        return inputs;
    }

    static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElseThrow(() -> new AssertionError("No Location"));
    }

    /**
     * Mints a login token as an admin client does and returns the response.
     */
    static HttpResponse<String> mintLoginTokenResponse(String userJson) {
        // A fresh Browser, so cookies from the minting call never reach the caller's session.
        return new Browser().send(HttpRequest.newBuilder(URI.create(AbstractProgramTest.BASE_URL + "/private/api/loginToken"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(userJson)));
    }

    static String mintLoginToken(String userJson) {
        return location(mintLoginTokenResponse(userJson));
    }

    HttpResponse<String> send(HttpRequest.Builder request) {
        try {
            // Every request, POSTs included, prefers HTML; LocalIdPTest relies on this to get
            // error redirects where a JSON client gets a status and body.
            return m_client.send(request.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8").build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            // IOException and InterruptedException from send are rethrown unchecked, so callers
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}

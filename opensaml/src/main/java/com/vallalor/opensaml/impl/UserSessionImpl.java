/*
 * Keeps, per HTTP session, the SAML state needed for logout: sent requests awaiting a response,
 * keyed by request ID, and one pending LogoutRequest per local entity, remote entity and NameID,
 * split into sessions issued locally and sessions received from remote parties. The mapper loads
 * the object from the HTTP session or creates one, then binds it to the current request, and every
 * change is written back with persist. Each of the three maps keeps insertion order and drops its
 * oldest entry once it holds more than maxEntries.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.AbstractRequestContext;
import com.vallalor.opensaml.Issuance;
import com.vallalor.opensaml.LogoutRequestContext;
import com.vallalor.opensaml.ResponseContext;
import com.vallalor.opensaml.SAMLUserDetails;
import com.vallalor.opensaml.UserSession;
import com.vallalor.opensaml.UserSessionMapper;
import com.vallalor.opensaml.util.SAMLUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;

import org.opensaml.saml.saml2.core.StatusResponseType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage for details of a SAML Single Sign-On session
 */
public final class UserSessionImpl implements UserSession, Serializable {

	private static final Logger log = LoggerFactory.getLogger(UserSessionImpl.class);
	private static final long serialVersionUID = 1L;

	private static final String HTTP_SESSION_ATTR =
			UserSessionImpl.class.getName();

	/**
	 * Transient, so it is not serialized; the mapper rebinds it on each request, and persist needs
	 * it set.
	 */
	private transient HttpServletRequest httpRequest;
	private final Map<String, AbstractRequestContext<?>> sentRequests;
	private final Map<String, LogoutRequestContext> receivedSessions;
	private final Map<String, LogoutRequestContext> sentSessions;

	/**
	 * Insertion-ordered (accessOrder false) map that evicts the eldest entry once a put takes size
	 * past maxEntries; with maxEntries 3, adding a fourth key drops the first, and with 0 every
	 * put is dropped at once.
	 */
	private static <K, V> Map<K, V> createSizeLimitedMap(int maxEntries) {
		return new LinkedHashMap<K, V>(maxEntries / 2, 0.5f, false) {
			private static final long serialVersionUID = 1L;
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxEntries;
			}
		};
	}

	/**
	 * Must build the same string as the ResponseContext overload, so a LogoutRequest finds the
	 * session recorded from its login response.
	 */
	private static String getKey(LogoutRequestContext logoutRequest) {
		return logoutRequest.getLocalEntityId() + logoutRequest.getRemoteEntityId() + logoutRequest.getNameID().getValue();
	}

	private static String getKey(ResponseContext successfulResponse) {
		return successfulResponse.getLocalEntityId() + successfulResponse.getRemoteEntityId() + successfulResponse.getUserDetails().getNameID().getValue();
	}

	/**
	 * Retrieve {@link UserSession} from {@link HttpSession} stored in
	 * <code>javax.servlet.http.HttpSession</code>, or create if missing and store.
	 * The SAML messages are also stored in {@link HttpSession} with FIFO size limits.
	 * @param maxEntries limit for SAML message storage
	 * @return a request-specific {@link UserSession} instance retrieved from/saved to an HttpSession-bound storage
	 */
	public static UserSessionMapper limitedHttpSessionStorage(int maxEntries) {
		// getSession() creates an HTTP session if none exists; a new UserSessionImpl is stored
		// there only on its first persist.
		return (httpRequest) -> {
			UserSessionImpl session = (UserSessionImpl) httpRequest.getSession().getAttribute(HTTP_SESSION_ATTR);
			if (session == null) {
				session = new UserSessionImpl(maxEntries);
			}
			// Rebinding to the current request lets persist reach the session even after
			// deserialization has cleared the field.
			session.httpRequest = httpRequest;
			return session;
		};
	}

	private UserSessionImpl(int maxEntries) {
		sentRequests = createSizeLimitedMap(maxEntries);
		receivedSessions = createSizeLimitedMap(maxEntries);
		sentSessions = createSizeLimitedMap(maxEntries);
	}

	private void persist() {
		httpRequest.getSession().setAttribute(HTTP_SESSION_ATTR, this);
	}

	@Override
	public void recordSentRequest(AbstractRequestContext<?> requestContext) {
		sentRequests.put(requestContext.getId(), requestContext);
		persist();
	}

	@Override
	public <T extends AbstractRequestContext<?>> T recordReceivedResponse(StatusResponseType response, Class<T> expectedRequestClass) {
		// Without InResponseTo there is nothing to correlate, so null is returned and nothing is
		// removed.
		if (response.getInResponseTo() == null) {
			return null; // Actually, no (well not detectable for LogoutResponse at least)
		}
		// Removing the entry means each sent request accepts one response; a repeat, an unknown ID
		// or an evicted request throws.
		final AbstractRequestContext<?> removed = sentRequests.remove(response.getInResponseTo());
		if (removed == null) {
			log.warn("InResponseTo attribute refers to an unrecognized request (commonly caused by missing session cookie)");
			throw new RuntimeException(response.getClass().getSimpleName() + " InResponseTo refers to an unrecognized request");
		}
		persist();
		return SAMLUtils.cast(removed, expectedRequestClass);
	}

	@Override
	public void recordIssuedSession(@NonNull ResponseContext successfulResponse,
			@NonNull Issuance issuance) {
		Map<String, LogoutRequestContext> map =
				issuance == Issuance.LOCAL ? sentSessions : receivedSessions;
		String localEntityId = successfulResponse.getLocalEntityId();
		String remoteEntityId = successfulResponse.getRemoteEntityId();
		SAMLUserDetails userDetails = successfulResponse.getUserDetails();
		if (userDetails == null) {
			throw new IllegalArgumentException("Can't record details of issued session because userDetails is undefined");
		}
		// An existing entry gains the new session index in the set from its getSessionIndexes; for
		// example, two logins with indexes a then b under one key give one LogoutRequest holding
		// {a, b}.
		map.compute(getKey(successfulResponse), (key, existingLogoutRequest) -> {
			final Set<String> sessionIndexes;
			if (existingLogoutRequest == null) {
				sessionIndexes = new TreeSet<>();
			} else {
				sessionIndexes = existingLogoutRequest.getSessionIndexes();
			}
			if (userDetails.getSessionIndex() != null) {
				sessionIndexes.add(userDetails.getSessionIndex());
			}
			if (existingLogoutRequest == null) {
				return LogoutRequestContext.builder()
					.localEntityId(localEntityId)
					.remoteEntityId(remoteEntityId)
					.nameID(userDetails.getNameID())
					.sessionIndexes(sessionIndexes)
					.build();
			} else {
				return existingLogoutRequest;
			}
		});
		persist();
	}

	@Override
	public boolean recordTerminatedSession(@NonNull LogoutRequestContext logoutRequest) {
		final String key = getKey(logoutRequest);
		boolean removed = false;
		// The remove call sits left of || so both maps are always cleared, even when the first one
		// matched.
		removed = (sentSessions.remove(key) != null) || removed;
		removed = (receivedSessions.remove(key) != null) || removed;
		if (removed) {
			persist();
		}
		return removed;
	}

	@Override
	public LogoutRequestContext popLogoutRequest(@NonNull Issuance issuance) {
		final Map<String, LogoutRequestContext> sessions;
		if (issuance == Issuance.LOCAL) {
			sessions = sentSessions;
		} else {
			sessions = receivedSessions;
		}
		// The first key in insertion order is the oldest recorded session still held.
		Set<String> keys = sessions.keySet();
		if (keys.isEmpty()) {
			return null;
		}
		final LogoutRequestContext removed = sessions.remove(keys.iterator().next());
		if (removed != null) {
			persist();
		}
		return removed;
	}

	@Override
	public boolean isTerminated() {
		// Entries lost to the size limit no longer count, so eviction can make a user look
		// terminated.
		return receivedSessions.isEmpty() && sentSessions.isEmpty();
	}
}

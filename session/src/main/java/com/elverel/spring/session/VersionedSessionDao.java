package com.elverel.spring.session;

/**
 * A generic facility for storing versioned sessions.
 */
public interface VersionedSessionDao {

    /**
     * Creates or updates the session, incrementing the version number.
     * Returns the new (updated) session or throws a VersionMismatchException
     * if the current version of the stored session does not match that of
     * the new session.
     */
    public VersionedSession createOrUpdate(final VersionedSession session) throws VersionMismatchException;

    /**
     * Returns the session with the given ID, or null if no such session is found.
     */
    public VersionedSession getById(final String sessionID);

    /**
     * Deletes the session with the given ID.
     */
    public void delete(final String sessionID);

    /**
     * Deletes all sessions.
     */
    public void deleteAll();

    /**
     * Returns the current version of the session with the given ID or null if no such session exists.
     */
    public Long getVersion(final String sessionID);

}

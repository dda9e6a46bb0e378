package com.elverel.spring.session;

/**
 * Creates, copies and version-increments sessions. The DAOs store the object that nextVersion
 * returns.
 */
public interface VersionedSessionFactory<T extends VersionedSession> {

    /**
     * Returns a new session assuming version 0.
     */
    public T newSession();

    /**
     * Clones a session by copying its attribute map and other metadata.
     */
    public T clone(VersionedSession session);

    /**
     * Returns a new session with an incremented version number.
     */
    public T nextVersion(VersionedSession session);

}

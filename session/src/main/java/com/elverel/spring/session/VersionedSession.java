package com.elverel.spring.session;

import org.springframework.session.Session;

/**
 * Defines an interface that provides convenient access to a version number that is incremented
 * upon changes to the session's content. This can be used to simplify storing sessions in a
 * remote storage service such as DynamoDB.
 */
public interface VersionedSession extends Session {

    /**
     * Returns the internal version number of the {@link VersionedSession} which is incremented
     * each time that an underlying attribute is changed.
     */
    public long getVersion();

}

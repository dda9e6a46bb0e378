package com.elverel.spring.session.impl;

import com.elverel.spring.session.VersionMismatchException;
import com.elverel.spring.session.VersionedSession;
import com.elverel.spring.session.VersionedSessionDao;
import com.elverel.spring.session.VersionedSessionFactory;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.session.SessionRepository;
import org.springframework.util.Assert;

/**
 * A SessionRepository that handles concurrent modification instead of using "last write wins" semantics. Loads a
 * session, then when it needs to write it, merges its updates into the stored session if that was modified meanwhile.
 */
public class VersionedSessionRepositoryImpl implements SessionRepository<VersionedSessionImpl>
{
    private static final Logger s_log = LoggerFactory.getLogger(VersionedSessionRepositoryImpl.class);

    private final VersionedSessionDao m_sessionDao;
    private final VersionedSessionFactory<VersionedSessionImpl> m_sessionFactory;

    private int m_numSaveAttempts = 2;
    private double m_initialRetryDelayMs = 0;

    /**
     * Create a new VersionedSessionRepositoryImpl.
     *
     * @param sessionDao     Manages how the sessions are stored.
     * @param sessionFactory Manages how sessions and session clones are created.
     */
    public VersionedSessionRepositoryImpl(
            final VersionedSessionDao sessionDao,
            final VersionedSessionFactory<VersionedSessionImpl> sessionFactory
    )
    {
        Assert.notNull(sessionDao, "sessionDao may not be null");

        this.m_sessionDao = sessionDao;
        this.m_sessionFactory = sessionFactory;
    }

    /**
     * Sets the number of save attempts. The default is 2. This must be at least 1.
     */
    public void setNumSaveAttempts(int numSaveAttempts)
    {
        this.m_numSaveAttempts = numSaveAttempts;
    }

    /**
     * Sets the initial retry delay. Each retry doubles the delay. The default is 0, which means no delay.
     */
    public void setInitialRetryDelayMs(double initialRetryDelayMs)
    {
        this.m_initialRetryDelayMs = initialRetryDelayMs;
    }

    @Override
    public VersionedSessionImpl createSession()
    {
        return m_sessionFactory.newSession();
    }

    @Override
    public void save(VersionedSessionImpl session)
    {
        // A clean session is neither written nor checked against the stored version.
        if (!session.isDirty())
        {
            return; // No-Op.
        }

        // Explicitly remove the session if the id has changed.
        if (!Objects.equals(session.getId(), session.getOriginalId()))
        {
            // This runs once, before any attempt, even if every attempt later fails.
            m_sessionDao.delete(session.getOriginalId());
            s_log.debug("Deleted original id {} of {}", session.getOriginalId(), session);
        }

        // Try to save the session with retries.
        final List<VersionedSessionImpl.Update> updates = session.getUpdates();
        // The first attempt writes the caller's session itself. Later attempts write a clone of
        // the stored copy with the updates replayed.
        VersionedSessionImpl upToDateSession = session;
        // With zero or fewer attempts the loop never runs and the ConcurrentModificationException
        // below is thrown.
        for (int i = 0; i < m_numSaveAttempts; i++)
        {
            try
            {
                final VersionedSession savedSession = m_sessionDao.createOrUpdate(upToDateSession);
                s_log.debug("Saved version {} of {}", savedSession.getVersion(), upToDateSession);

                // The caller adopts the stored version and drops its recorded updates, so its next
                // save is checked against this version.
                session.committedAt(savedSession.getVersion());
                return;
            }
            catch (VersionMismatchException e)
            {
                // Wait.
                if (m_initialRetryDelayMs > 0)
                {
                    try
                    {
                        // The delay doubles after each failed attempt and is rounded to whole
                        // milliseconds. An initial 50 gives 50, 100, 200 ms.
                        TimeUnit.MILLISECONDS.sleep(Math.round(m_initialRetryDelayMs * Math.pow(2, i)));
                    }
                    catch (InterruptedException interruptedException)
                    {
                        // An interrupted wait ends the save, and the caller's session keeps its
                        // updates and dirty flag.
                        throw new RuntimeException(interruptedException);
                    }
                }

                // Look up the session.
                final VersionedSession retrievedSession = m_sessionDao.getById(session.getId());

                // Without a stored session there is nothing to merge with.
                if (retrievedSession == null)
                {
                    s_log.debug(
                            "VersionMismatchException (attempt {} of {}): updates from {} could not be merged because the session could not be retrieved",
                            i + 1,
                            m_numSaveAttempts,
                            session);

                    // With no stored copy, the next attempt writes the previous upToDateSession
                    // unchanged.
                    continue;
                }

                // Update the retrieved session from the current session's updates.
                upToDateSession = m_sessionFactory.clone(retrievedSession);
                for (final VersionedSessionImpl.Update update : updates)
                {
                    update.apply(upToDateSession);
                }

                // If nothing significant remains then we're done.
                if (!upToDateSession.isDirty())
                {
                    s_log.debug(
                            "Updates from {} were merged with {}, but none were significant",
                            session,
                            upToDateSession);

                    // Nothing needs writing. The caller still adopts the stored version so its
                    // next save starts from it.
                    session.committedAt(upToDateSession.getVersion());
                    return;
                }

                s_log.debug(
                        "VersionMismatchException (attempt {} of {}): updates from {} were merged with {}",
                        i + 1,
                        m_numSaveAttempts,
                        session,
                        upToDateSession);
            }
        }

        throw new ConcurrentModificationException("Unable to save session due to concurrent modification");
    }

    @Override
    public VersionedSessionImpl findById(String id)
    {
        final VersionedSession saved = m_sessionDao.getById(id);
        if (saved == null)
            return null;

        // An expired session is removed from the store on lookup and reported as absent.
        if (saved.isExpired())
        {
            deleteById(saved.getId());
            return null;
        }

        // The DAO may return other VersionedSession types, which are converted through the
        // factory.
        if (saved instanceof VersionedSessionImpl)
            return (VersionedSessionImpl) saved;
        else
            return m_sessionFactory.clone(saved);
    }

    @Override
    public void deleteById(String id)
    {
        m_sessionDao.delete(id);
    }
}

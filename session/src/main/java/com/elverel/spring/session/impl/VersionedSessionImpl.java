package com.elverel.spring.session.impl;

import com.elverel.spring.session.VersionedSession;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.util.Assert;

/**
 * A session that records the updates made to it, so that they can be replayed onto a newer copy of the session when
 * a save runs into a concurrent modification.
 */
public final class VersionedSessionImpl implements VersionedSession, Serializable
{
    // Permanent fields.
    private final Map<String, Serializable> m_attributes;
    private Instant m_creationTime;
    private String m_id;
    /**
     * Fixed at construction, even after changeSessionId. The repository compares it with m_id to
     * delete the entry stored under the old id.
     */
    private final String m_originalId;

    private Instant m_lastAccessedTime;
    private final Duration m_lastAccessedTimeGranularity;

    private Duration m_maxInactive;

    /**
     * Version this session was loaded with or last committed at. Only committedAt changes it.
     */
    private long m_version;

    // Transient fields.
    private transient List<Update> m_updates;
    /**
     * Set only by an update that actually changed something, and cleared by committedAt. The
     * repository skips saving while this is false.
     */
    private transient boolean m_dirty;

    /**
     * An update to this session.
     */
    interface Update
    {
        void apply(VersionedSessionImpl session);
    }

    private interface NamedUpdate extends Update
    {
        String getName();
    }

    /**
     * An update that sets a user defined attribute's value.
     */
    private static class SetAttribute implements NamedUpdate
    {
        private final String m_name;
        private final Serializable m_value;

        public SetAttribute(String name, Serializable value)
        {
            super();
            Assert.notNull(name, "name may not be null");
            this.m_name = name;
            this.m_value = value;
        }

        public void apply(final VersionedSessionImpl session)
        {
            session.m_attributes.put(m_name, m_value);
            session.m_dirty = true;
        }

        public String getName()
        {
            return m_name;
        }

        @Override
        public String toString()
        {
            return "SetAttribute [" + m_name + "]";
        }
    }

    /**
     * An update that removes a user defined attribute's value.
     */
    private static class RemoveAttribute implements NamedUpdate
    {
        private final String m_name;

        public RemoveAttribute(String name)
        {
            super();
            Assert.notNull(name, "name may not be null");
            this.m_name = name;
        }

        public void apply(VersionedSessionImpl session)
        {
            // Removing an absent attribute leaves the dirty flag unchanged, so replaying a removal
            // onto a copy that already lacks it causes no write.
            if (!session.getAttributeNames()
                        .contains(m_name))
                return;
            session.m_attributes.remove(m_name);
            session.m_dirty = true;
        }

        public String getName()
        {
            return m_name;
        }

        @Override
        public String toString()
        {
            return "RemoveAttribute [" + m_name + "]";
        }
    }

    /**
     * An update to set the session's lastAccessedTime.
     */
    private static class SetLastAccessedTime implements Update
    {
        private final Instant m_time;

        public SetLastAccessedTime(Instant time)
        {
            this.m_time = time;
        }

        public void apply(final VersionedSessionImpl session)
        {
            // A new time earlier than the current one plus the granularity is dropped without
            // marking the session dirty, so the last accessed time never moves backward and
            // frequent touches don't force a write. With 60 s granularity and a stored time T,
            // T+59s is ignored and T+60s is applied.
            if (m_time.isBefore(session.getLastAccessedTime()
                                       .plus(session.m_lastAccessedTimeGranularity)))
                return;
            session.m_lastAccessedTime = m_time;
            session.m_dirty = true;
        }

        @Override
        public String toString()
        {
            return "SetLastAccessedTime [" + m_time + "]";
        }
    }

    /**
     * An update to set the session's maxInactiveInterval.
     */
    private static class SetMaxInactiveInterval implements Update
    {
        private final Duration m_interval;

        public SetMaxInactiveInterval(Duration interval)
        {
            this.m_interval = interval;
        }

        public void apply(final VersionedSessionImpl session)
        {
            // An unchanged interval leaves the session clean. Objects.equals also accepts a null
            // current interval.
            if (Objects.equals(session.getMaxInactiveInterval(), m_interval))
                return;
            session.m_maxInactive = m_interval;
            session.m_dirty = true;
        }

        @Override
        public String toString()
        {
            return "SetMaxInactiveInterval [" + m_interval + "]";
        }
    }

    /**
     * An update representing the session's creation.
     */
    private static class SessionCreated implements Update
    {
        @Override
        public void apply(VersionedSessionImpl session)
        {
            // Creation carries no data. Replaying it keeps a merged copy dirty so a new session is
            // still written.
            session.m_dirty = true;
        }

        public String toString()
        {
            return "SessionCreated";
        }
    }

    /**
     * An update representing the session id changing.
     */
    private static class SessionIdChanged implements Update
    {
        private final String m_id;

        public SessionIdChanged(String id)
        {
            m_id = id;
        }

        @Override
        public void apply(VersionedSessionImpl session)
        {
            // Replaying this onto a merged copy moves that copy to the new id too.
            session.m_id = m_id;
            session.m_dirty = true;
        }

        public String toString()
        {
            return "SessionIdChanged";
        }
    }

    /**
     * @param lastAccessedTimeGranularity setting the last accessed time to less than this past the current one is
     *                                    ignored.
     */
    VersionedSessionImpl(
            Map<String, Serializable> attributes,
            Instant creationTime,
            String id,
            Instant lastAccessedTime,
            Duration lastAccessedTimeGranularity,
            Duration maxInactiveInterval,
            long version
    )
    {
        Assert.notNull(attributes, "attributes may not be null");
        Assert.notNull(id, "id may not be null");

        this.m_attributes = attributes;
        this.m_creationTime = creationTime;
        this.m_originalId = id;
        this.m_id = id;
        this.m_lastAccessedTime = lastAccessedTime;
        this.m_lastAccessedTimeGranularity = lastAccessedTimeGranularity;
        this.m_maxInactive = maxInactiveInterval;
        this.m_version = version;

        initTransients();
    }

    @Override
    public Instant getCreationTime()
    {
        return m_creationTime;
    }

    @Override
    public Instant getLastAccessedTime()
    {
        return m_lastAccessedTime;
    }

    @Override
    public void setLastAccessedTime(Instant lastAccessedTime)
    {
        applyUpdate(new SetLastAccessedTime(lastAccessedTime));
    }

    @Override
    public void setMaxInactiveInterval(Duration interval)
    {
        applyUpdate(new SetMaxInactiveInterval(interval));
    }

    @Override
    public Duration getMaxInactiveInterval()
    {
        return m_maxInactive;
    }

    @Override
    public boolean isExpired()
    {
        return isExpired(Instant.now());
    }

    boolean isExpired(final Instant now)
    {
        if (m_maxInactive.isZero() || m_maxInactive.isNegative())
            return false; // Sessions with zero or negative values never expire.

        // A session expires only once now is strictly past lastAccessed + maxInactive. Accessed at
        // T with 30 min, it is still live at exactly T+30min.
        return m_lastAccessedTime.plus(m_maxInactive)
                                 .isBefore(now);
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    public String getOriginalId()
    {
        return m_originalId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAttribute(String attributeName)
    {
        return (T) m_attributes.get(attributeName);
    }

    @Override
    public Set<String> getAttributeNames()
    {
        // Returns a copy, so callers cannot change the attribute map through the key set.
        return new HashSet<>(m_attributes.keySet());
    }

    Map<String, Serializable> getAttributes()
    {
        // Returns a copy of the map; the values are still the same references.
        return new HashMap<>(m_attributes);
    }

    @Override
    public void setAttribute(String attributeName, Object attributeValue)
    {
        // A null value removes the attribute.
        if (attributeValue == null)
        {
            removeAttribute(attributeName);
            return;
        }

        // A non-serializable value fails here before any update is recorded or applied.
        Assert.isAssignable(Serializable.class, attributeValue.getClass());
        applyUpdate(new SetAttribute(attributeName, (Serializable) attributeValue));
    }

    @Override
    public void removeAttribute(String attributeName)
    {
        applyUpdate(new RemoveAttribute(attributeName));
    }

    @Override
    public long getVersion()
    {
        return m_version;
    }

    /**
     * Marks a newly created session dirty so that it gets saved.
     */
    void sessionCreated()
    {
        applyUpdate(new SessionCreated());
    }

    boolean isDirty()
    {
        return m_dirty;
    }

    /**
     * Should be called to denote the commit of a save.
     */
    synchronized void committedAt(long version)
    {
        this.m_version = version;
        // From here on, only changes made after this commit are replayed on a later conflict.
        this.m_updates.clear();
        this.m_dirty = false;
    }

    synchronized List<Update> getUpdates()
    {
        // Returns a copy, so the repository can replay the list while this session goes on taking
        // updates.
        return new ArrayList<>(m_updates);
    }

    @Override
    public String toString()
    {
        return "VersionedSessionImpl[version=" + m_version + " dirty=" + m_dirty + " updates=" + m_updates + "]";
    }

    //////////////////////////////
    ////// Private Functions /////
    //////////////////////////////

    /**
     * Apply the provided update to this session and add it to the updates this session stores.
     * <p>
     * Pre-existing updates that the new update supersedes are removed.
     * </p>
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private synchronized void applyUpdate(final Update update)
    {
        // Only the latest update of these kinds is kept.
        if ((update instanceof SetMaxInactiveInterval) || (update instanceof SetLastAccessedTime))
            m_updates.removeIf(x -> update.getClass().isInstance(x));

        // These indicate that the update we're applying is going to override a previous update for the same attribute.
        if (update instanceof NamedUpdate)
        {
            // SetAttribute and RemoveAttribute both count as NamedUpdate, so each replaces any
            // earlier one for the same name. Only the latest change per attribute is kept, and the
            // list never holds more named entries than there are distinct names.
            final NamedUpdate namedUpdate = (NamedUpdate) update;
            m_updates.removeIf(input -> {
                if (input instanceof NamedUpdate)
                {
                    return ((NamedUpdate) input).getName().equals(namedUpdate.getName());
                }
                return false;
            });
        }

        // Apply the update.
        update.apply(this);

        // Store the update for future merges.
        m_updates.add(update);
    }

    private void initTransients()
    {
        // Updates are not serialized, so a deserialized session starts with an empty list and can
        // replay only changes made after it was read.
        this.m_updates = new ArrayList<>();
    }

    /**
     * Custom serialization readObject method; the default writeObject method is okay.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // defaultReadObject leaves the transient m_updates null, so initTransients must run
        // afterwards or the next update would throw a NullPointerException.
        in.defaultReadObject();
        initTransients();
    }

    public String changeSessionId()
    {
        // The id change is recorded as an update so that a save hitting a conflict also gives the
        // merged copy the new id.
        String newId = generateId();
        applyUpdate(new SessionIdChanged(newId));
        return newId;
    }

    //////////////////////////////////////////////////
    ///////////////// Public Methods  ////////////////
    //////////////////////////////////////////////////

    /**
     * Reusable standard function to generate a session id.
     */
    public static String generateId()
    {
        return UUID.randomUUID()
                .toString();
    }
}

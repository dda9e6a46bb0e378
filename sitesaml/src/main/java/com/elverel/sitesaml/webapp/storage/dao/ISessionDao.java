/*
 * Session DAO contract that adds removal of every session belonging to one site.
 */
package com.elverel.sitesaml.webapp.storage.dao;

import com.elverel.spring.session.VersionedSessionDao;

import java.util.UUID;

public interface ISessionDao extends VersionedSessionDao
{

    void deleteBySiteId(UUID uuid);

}

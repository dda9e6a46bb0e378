/*
 * Blocks writes to storage while the program runs read-only. An AspectJ before-advice matches the
 * mutating DAO methods by name pattern and throws before the method body runs, so no change
 * reaches the store.
 */
package com.elverel.sitesaml.core.aspect;

import com.elverel.sitesaml.core.storage.dao.exception.ReadOnlyDataAccessException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In read-only mode, rejects every mutating call on the storage DAOs with
 * {@link ReadOnlyDataAccessException}.
 */
@Aspect
public class ReadOnlyAspect
{
   private final Logger m_log = LoggerFactory.getLogger(getClass());

   @Before("execution(* com.elverel.sitesaml.core.storage.dao.I*Dao.createOrUpdate(..))"
         + " || execution(* com.elverel.sitesaml.core.storage.dao.I*Dao.create(..))"
         + " || execution(* com.elverel.sitesaml.core.storage.dao.I*Dao.delete*(..))"
         + " || execution(* com.elverel.sitesaml.core.storage.dao.I*Dao.purge*(..))"
         + " || execution(* com.elverel.sitesaml.core.storage.dao.I*Dao.cleanup*(..))")
   public void rejectMutation(JoinPoint joinPoint)
   {
      m_log.warn("Rejected {} in read-only mode", joinPoint.getSignature().toShortString());
      // The throw comes after the warning, so every refused call is logged once. Because the
      // advice throws before the target runs, the call has no effect.
      throw new ReadOnlyDataAccessException();
   }
}

package com.elverel.sitesaml.webapp.onprem;

/**
 * The storage contract on the program's own settings (profile inmemory).
 */
class InMemoryStorageTest extends AbstractStorageTest {
}

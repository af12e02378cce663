package com.torrotix.air.notification;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Email lock that works within the process: one instance per JVM holds the spool dirs being sent.
 */
public class DefaultEmailLock implements EmailLock {

    private static final DefaultEmailLock instance = new DefaultEmailLock();

    private final Set<String> locked = new HashSet<String>();

    private DefaultEmailLock() {
    }

    public static DefaultEmailLock getInstance() {
        return instance;
    }

    public synchronized boolean lock(File spooledEmailDir) {
        return locked.add(spooledEmailDir.getAbsolutePath());
    }

    public synchronized void unlock(File spooledEmailDir) {
        locked.remove(spooledEmailDir.getAbsolutePath());
    }
}

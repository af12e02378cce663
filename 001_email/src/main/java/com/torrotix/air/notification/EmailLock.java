package com.torrotix.air.notification;

import java.io.File;

/**
 * Lock taken on a spooled email before it is sent, so that two senders sharing one spool never
 * send the same email.
 */
public interface EmailLock {

    /**
     * @param spooledEmailDir the spool dir of the email
     * @return true if the lock was taken, false if another sender holds it
     */
    boolean lock(File spooledEmailDir);

    /**
     * Releases a lock taken with {@link #lock(File)}.
     */
    void unlock(File spooledEmailDir);
}

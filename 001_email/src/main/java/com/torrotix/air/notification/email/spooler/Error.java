package com.torrotix.air.notification.email.spooler;

import java.io.File;
import java.util.Date;

/**
 * A spooled email that could not be sent, with the cause and the time of the failure.
 */
public class Error {

    private final File spooledEmailDir;
    private final Throwable error;
    private final Date failureDate;

    public Error(File spooledEmailDir, Throwable error) {
        this.spooledEmailDir = spooledEmailDir;
        this.error = error;
        this.failureDate = new Date();
    }

    public File getSpooledEmailDir() {
        return spooledEmailDir;
    }

    public Throwable getError() {
        return error;
    }

    public Date getFailureDate() {
        return failureDate;
    }
}

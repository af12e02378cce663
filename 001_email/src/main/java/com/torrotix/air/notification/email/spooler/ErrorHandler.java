/*
 * Keeps a list of Errors shared by concurrent senders, guarded by the handler's monitor. getErrors
 * returns a copy, so callers can read it while others add.
 */
package com.torrotix.air.notification.email.spooler;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the failures of concurrent Emailers during one batch.
 */
public class ErrorHandler {

    private final List<Error> errors = new ArrayList<Error>();

    public synchronized void addError(Error error) {
        errors.add(error);
    }

    public synchronized List<Error> getErrors() {
        return new ArrayList<Error>(errors);
    }

    public synchronized void reset() {
        errors.clear();
    }
}

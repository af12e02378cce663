package com.torrotix.air.notification.email;

import javax.mail.Address;

/**
 * Narrows the recipients of each email that EmailService sends.
 */
public interface EmailFilter {

    /**
     * @param emails the recipients of one field (or null)
     * @return the recipients to keep (null or empty for none)
     */
    Address[] filter(Address[] emails);

    void configure(String paramName, String paramValue);
}

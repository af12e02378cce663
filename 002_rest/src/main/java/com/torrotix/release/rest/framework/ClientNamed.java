/*
 * Gives client entities a name, with a fluent setter typed to the subclass and two shared helpers
 * for collections: a case-insensitive name comparator and a function that maps an entity to its
 * name.
 */
package com.torrotix.release.rest.framework;

import com.google.common.base.Function;

import java.util.Comparator;

/**
 * An entity with a name.
 */
public class ClientNamed<T extends ClientNamed> extends ClientEntity<T> {
    public static final Comparator<ClientNamed> BY_NAME_IGNORE_CASE = new Comparator<ClientNamed>() {
        public int compare(ClientNamed a, ClientNamed b) {
            // A null name on either side throws NullPointerException.
            return a.name.compareToIgnoreCase(b.name);
        }
    };

    public static final Function<ClientNamed, String> GET_NAME = new Function<ClientNamed, String>() {
        public String apply(ClientNamed named) {
            return named.name;
        }
    };

    public String name;

    public String getName() {
        return name;
    }

    public T name(String name) {
        handleNull(name, "name");
        this.name = name;
        return (T) this;
    }
}

/*
 * Client model of a team at /teams/; SAMPLE_TEAM is a reference that carries only a fixed id.
 */
package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A team of users.
 */
public class Team extends ClientDescribed<Team> {
    public static final Team SAMPLE_TEAM = new Team().id("00000000-0000-0000-0000-000000000020");

    public Team() {
        path = "/teams/";
    }
}

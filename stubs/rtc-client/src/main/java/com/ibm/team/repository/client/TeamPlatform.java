/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.repository.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The client platform: its repository service answers the repository registered under a URL.
 */
public class TeamPlatform {
    private static final Map<String, ITeamRepository> repositories = new HashMap<String, ITeamRepository>();
    private static boolean started;

    public static synchronized void startup() {
        started = true;
    }

    public static synchronized void shutdown() {
        started = false;
    }

    public static synchronized void register(String repositoryUrl, ITeamRepository repository) {
        repositories.put(repositoryUrl, repository);
    }

    public static synchronized ITeamRepositoryService getTeamRepositoryService() {
        if (!started) {
            throw new IllegalStateException("The team platform is not started");
        }
        return repositoryUrl -> {
            synchronized (TeamPlatform.class) {
                return repositories.get(repositoryUrl);
            }
        };
    }
}

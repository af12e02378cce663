/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.repository.client;

import com.torrotix.stubs.rtc.InMemoryRepository;

import java.util.HashMap;
import java.util.Map;

/**
 * The client platform: its repository service answers the repository registered under a URL. Any
 * other URL gets an empty repository of its own, which knows no user, so a login to it fails.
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
                return repositories.containsKey(repositoryUrl) ? repositories.get(repositoryUrl)
                        : new InMemoryRepository(repositoryUrl);
            }
        };
    }
}

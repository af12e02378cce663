/*
 * Starts ReleaseServer on a free loopback port and sets RestAssured's static base URI and port to
 * it before any model call is made. A team, two applications and a release are then saved. The
 * applications are linked to the release, and the release is cloned. The code prints the
 * application count and team names of the original and the application count of the clone. The
 * server is stopped in the finally block.
 */
package com.torrotix.examples;

import com.jayway.restassured.RestAssured;
import com.torrotix.release.rest.models.Application;
import com.torrotix.release.rest.models.Release;
import com.torrotix.release.rest.models.Team;
import com.torrotix.release.rest.models.internal.Lifecycle;
import com.torrotix.stubs.release.ReleaseServer;

/**
 * Creates a team, two applications and a release on the release-server stand-in, adds the
 * applications to the release and clones it.
 */
public class ReleaseExample {

    public static void main(String[] args) throws Exception {
        // The host's part: the release-server stand-in on a free loopback port.
        ReleaseServer server = ReleaseServer.start(0);
        try {
            RestAssured.baseURI = "http://127.0.0.1";
            // The port is read from the running server, because it was started on port 0 and bound
            // whatever port was free.
            RestAssured.port = server.getPort();

            // The same saved team is passed to both applications and to the release, so all three
            // refer to one team.
            Team team = new Team().name("Payments").save();
            Application web = new Application().name("Web").teams(team).save();
            Application api = new Application().name("API").teams(team).save();
            Release release = new Release().name("Spring release").team(team)
                    .lifecycleModel(Lifecycle.DEFAULT_LIFECYCLE).save();
            release.addApplications(web, api);

            // The argument becomes the name of the copy; the original keeps "Spring release".
            Release copy = release.cloneRelease("Summer release");
            System.out.println("Release " + release.name + " (" + release.id + ") holds "
                    + release.getApplicationsRemote("detail").length + " applications of teams "
                    + release.getApplicationTeamNames());
            System.out.println("Clone " + copy.name + " (" + copy.id + ") holds "
                    + copy.getApplicationsRemote("detail").length + " applications");
        } finally {
            // Stopping in finally releases the port even when a model call throws.
            server.stop();
        }
    }
}

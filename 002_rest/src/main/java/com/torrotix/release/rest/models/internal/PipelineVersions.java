package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.models.Application;
import com.torrotix.release.rest.models.Version;

import java.util.Map;

/**
 * The versions in a release's pipeline: application id to environment id to version.
 */
public class PipelineVersions {
    public Map<String, Map<String, Version>> versions;

    public Version getVersion(Application app, ReleaseEnvironment env) {
        Map<String, Version> byEnvironment = versions.get(app.id);
        return byEnvironment == null ? null : byEnvironment.get(env.id);
    }
}

package com.torrotix.release.rest.models.internal;

/**
 * An integration provider that a plug-in of the release server runs.
 */
public class PluginIntegrationProvider<T extends PluginIntegrationProvider> extends IntegrationProvider<T> {
}

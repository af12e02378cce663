package com.torrotix.release.rest.models.internal;

import com.jayway.restassured.RestAssured;
import com.torrotix.release.rest.framework.ClientIntegrated;

/**
 * A provider that brings entities of another system into the release server. Its settings are
 * its properties.
 */
public class IntegrationProvider<T extends IntegrationProvider> extends ClientIntegrated<T> {
    public static enum IntegrationProviderType {UCD}

    public IntegrationProviderType integrationType;

    public IntegrationProvider() {
        path = "/integrationProviders/";
    }

    /**
     * @return the text of the report of this provider's last run
     */
    public String loadLastExecutionReport() {
        return RestAssured.get(path(id) + "/lastExecutionReport").asString();
    }
}

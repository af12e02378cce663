package com.torrotix.release.rest.models.internal;

public class UCDIntegrationProvider extends IntegrationProvider<UCDIntegrationProvider> {

    /**
     * The integration type is fixed here, so callers set only the URL and the token.
     */
    public UCDIntegrationProvider()
    {
        this.integrationType = IntegrationProviderType.UCD;
    }

    /**
     * @param udeployUrl the URL of the UCD server
     *
     * @return this object with the UDeployURL property set
     */
    public UCDIntegrationProvider udeployUrl(String udeployUrl)
    {
        // Stored as provider properties under "udeployUrl" and "udeployAdminToken". The getters
        // below read the same keys.
        return property("udeployUrl", udeployUrl);
    }

    /**
     * @param udeployAdminToken the admin token for the UCD server
     *
     * @return this object with the UDeployAdminToken property set
     */
    public UCDIntegrationProvider udeployAdminToken(String udeployAdminToken)
    {
        return property("udeployAdminToken", udeployAdminToken);
    }

    public String getUdeployUrl()
    {
        return propertyValues.get("udeployUrl");
    }

    public String getUdeployAdminToken()
    {
        return propertyValues.get("udeployAdminToken");
    }

}

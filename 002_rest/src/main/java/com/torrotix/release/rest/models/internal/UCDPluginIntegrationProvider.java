package com.torrotix.release.rest.models.internal;

/**
 * Same fluent names as UCDIntegrationProvider, but the values go under the keys "deployHostName"
 * and "deployToken".
 */
public class UCDPluginIntegrationProvider extends PluginIntegrationProvider<UCDPluginIntegrationProvider>{

    /**
     * Each step maps to a ">>>> ..." header in the last execution report; the mapping is in
     * getStepString.
     */
    public static enum UCDIntegrationSteps {
        IMPORT_STATUSES,
        IMPORT_COMPONENTS,
        IMPORT_APPLICATIONS,
        IMPORT_ENVIRONMENTS,
        IMPORT_PROCESSES,
        IMPORT_COMP_VERSIONS,
        IMPORT_SNAPSHOTS,
        IMPORT_INVENTORIES,
        UPDATE_EXECUTING_TASKS
    }

    /**
     * @param udeployUrl the URL of the UCD server
     *
     * @return this object with the UDeployURL property set
     */
    public UCDPluginIntegrationProvider udeployUrl(String udeployUrl)
    {
        return property("deployHostName", udeployUrl);
    }

    /**
     * @param udeployAdminToken the admin token for the UCD server
     *
     * @return this object with the UDeployAdminToken property set
     */
    public UCDPluginIntegrationProvider udeployAdminToken(String udeployAdminToken)
    {
        return property("deployToken", udeployAdminToken);
    }

    public String getUdeployUrl()
    {
        return propertyValues.get("deployHostName");
    }

    public String getUdeployAdminToken()
    {
        return propertyValues.get("deployToken");
    }

    /**
     * Retrieves the number of items imported for a step from the log
     * @param step
     * @return number of items imported for given step
     */
    public int numberOfItemsImported(UCDIntegrationSteps step)
    {
        String stepString = getStepString(step);
        // Expects text like "...: 42 in 1.5s". Splitting at ": " gives "42 in 1.5s", cutting at
        // the first "s" leaves "42 in 1.5", and the part before " in " is 42.
        String numInTime = stepString.split(": ")[1].split("s")[0];
        String numOfItems = numInTime.split(" in ")[0];
        // Throws NumberFormatException when that text is not a whole number.
        return Integer.parseInt(numOfItems);
    }

    /**
     * Retrieves time used to complete a step from the log
     * @param step
     * @return time for given step
     */
    public double timeOfItemsImported(UCDIntegrationSteps step)
    {
        String stepString = getStepString(step);
        // Same parse as above, keeping the part after " in ": 1.5 for "42 in 1.5s".
        String numInTime = stepString.split(": ")[1].split("s")[0];
        String timeTaken = numInTime.split(" in ")[1];
        return Double.parseDouble(timeTaken);
    }

    /**
     * Returns the part of the last execution report of the Integration that follows the given step
     * @param step
     * @return String of step
     */
    private String getStepString(UCDIntegrationSteps step)
    {
        // The report is fetched again on every call.
        String executionReport = get().loadLastExecutionReport();
        // IMPORT_STATUSES relies on this default header. If the header is absent, split yields one
        // element and [1] throws ArrayIndexOutOfBoundsException.
        String firstSplit = ">>>> Import Statuses";
        switch(step)
        {
            case IMPORT_COMPONENTS:
                firstSplit = ">>>> Import Components";
                break;

            case IMPORT_APPLICATIONS:
                firstSplit = ">>>> Import Applications";
                break;

            case IMPORT_ENVIRONMENTS:
                firstSplit = ">>>> Import Environments";
                break;

            case IMPORT_PROCESSES:
                firstSplit = ">>>> Import Processes";
                break;

            case IMPORT_COMP_VERSIONS:
                firstSplit = ">>>> Import Component Versions";
                break;

            case IMPORT_SNAPSHOTS:
                firstSplit = ">>>> Import Snapshots";
                break;

            case IMPORT_INVENTORIES:
                firstSplit = ">>>> Import Inventories";
                break;

            case UPDATE_EXECUTING_TASKS:
                firstSplit = ">>>> Update Executing Tasks";
                break;
        }
        return executionReport.split(firstSplit)[1];
    }
}

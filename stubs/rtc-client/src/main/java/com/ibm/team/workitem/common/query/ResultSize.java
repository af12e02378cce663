/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.workitem.common.query;

public final class ResultSize {
    private final int total;
    private final int totalAvailable;

    public ResultSize(int total, int totalAvailable) {
        this.total = total;
        this.totalAvailable = totalAvailable;
    }

    /**
     * @return how many items match the query
     */
    public int getTotal() {
        return total;
    }

    /**
     * @return how many of them the result gives under its limit
     */
    public int getTotalAvailable() {
        return totalAvailable;
    }
}

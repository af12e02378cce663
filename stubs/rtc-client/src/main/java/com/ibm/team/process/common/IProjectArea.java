/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.process.common;

public interface IProjectArea extends IProcessArea, IProjectAreaHandle {
    IDevelopmentLineHandle[] getDevelopmentLines();
}

package com.eg;

/**
 * The maintenance periods of eg_maintenance.ini; the agent only creates it once the file is on
 * disk.
 */
public class EgMaintenanceInfo {

    public EgMaintenanceInfo(String who) {
    }
}

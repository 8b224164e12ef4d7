/*
 * Pairs a neighbouring cell's identity with its signal reading in one immutable holder; both
 * references are stored exactly as given, with no null check and no copy.
 */
package com.huawei.hms.petalspeed.mobileinfo.bean;

/**
 * A neighbour (not registered) cell: its identity and its signal.
 */
public class DataNeighborCellInfo {
    private final DataCellInfo cellInfo;

    private final DataSignalStrength signalStrength;

    public DataNeighborCellInfo(DataCellInfo cellInfo, DataSignalStrength signalStrength) {
        this.cellInfo = cellInfo;
        this.signalStrength = signalStrength;
    }

    public DataCellInfo getCellInfo() {
        return cellInfo;
    }

    public DataSignalStrength getSignalStrength() {
        return signalStrength;
    }
}

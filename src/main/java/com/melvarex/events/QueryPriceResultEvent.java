/*
 * Event carrying one flag saying whether a price query brought new data.
 */
package com.melvarex.events;

public class QueryPriceResultEvent {

    private final boolean newDataAvailable;

    public QueryPriceResultEvent(boolean newDataAvailable) {
        this.newDataAvailable = newDataAvailable;
    }

    public boolean areNewDataAvailable() {
        return newDataAvailable;
    }
}

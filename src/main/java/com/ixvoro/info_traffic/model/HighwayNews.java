package com.ixvoro.info_traffic.model;

/**
 * One news node of a highway: its first body value is the news text.
 */
public class HighwayNews extends Node {

    /** Epoch seconds as a decimal string. */
    private String created;

    public String getCreated() {
        return created;
    }
}

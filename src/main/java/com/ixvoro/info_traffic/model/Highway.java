package com.ixvoro.info_traffic.model;

/**
 * An entry of the API's node list: the uuid of a node whose news is fetched next.
 */
public class Highway {

    private String uuid;

    public String getUuid() {
        return uuid;
    }
}

package com.ixvoro.info_traffic.model;

/**
 * A node of the traffic API whose first body value is the travel time.
 */
public class TravelTime extends Node {
}

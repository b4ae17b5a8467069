package com.ixvoro.info_traffic.model;

/**
 * A node of the traffic API whose first body value is the police-control text.
 */
public class PoliceInfo extends Node {
}

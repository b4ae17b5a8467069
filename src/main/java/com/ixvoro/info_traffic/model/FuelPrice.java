package com.ixvoro.info_traffic.model;

/**
 * A node of the traffic API whose first body value is the fuel-price text, in HTML.
 */
public class FuelPrice extends Node {
}

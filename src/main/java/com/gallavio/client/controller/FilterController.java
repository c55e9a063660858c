/*
 * Single callback that hands a filter string to whatever implements it.
 */
package com.gallavio.client.controller;

public interface FilterController {

    void filter(String filter);
}

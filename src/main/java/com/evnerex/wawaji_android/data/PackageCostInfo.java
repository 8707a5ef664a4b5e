/*
 * Plain public-field holder. Unset, it reads cost 0, costUnit null and cashPay false.
 */
package com.evnerex.wawaji_android.data;

/**
 * What shipping the bag costs: the amount, its unit, and whether it is paid in cash.
 */
public class PackageCostInfo {
    public int cost;
    public String costUnit;
    public boolean cashPay;
}

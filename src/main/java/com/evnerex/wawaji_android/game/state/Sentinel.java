package com.evnerex.wawaji_android.game.state;

/**
 * Marker object carrying no data.
 *
 *
 */

public class Sentinel {
}

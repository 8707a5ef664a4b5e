package com.evnerex.wawaji_android.game.events;

/**
 * Marker object carrying no data.
 *
 *
 */

public class GameStopEvent {
}

package com.evnerex.wawaji_android.game.events;

/**
 * The machine has been released: the run is over.
 */
public class RoomFreeEvent {
}

/* Game-server stand-in (see GameServer): the endpoints of the claw room (rooms/startcatch, rooms/connect, rooms/catching, rooms/free, rooms/another, toys/shareurl). */
package gameserver;

final class RoomEndpoints {
    static void register(GameServer s) {
    }
}

/* Game-server stand-in (see GameServer): the endpoints of the time-limit room, topics and toy detail. */
package gameserver;

final class TimeLimitEndpoints {
    static void register(GameServer s) {
    }
}

/* Game-server stand-in (see GameServer): the endpoints of recharge and payment (orders/*). */
package gameserver;

final class OrderEndpoints {
    static void register(GameServer s) {
    }
}

/* Game-server stand-in (see GameServer): the endpoints of the coin and diamond shop, bargain and the other lists. */
package gameserver;

final class ShopEndpoints {
    static void register(GameServer s) {
    }
}

/* Game-server stand-in (see GameServer): the endpoints of the personal pages, bag, shipping, invite and mailbox. */
package gameserver;

final class UserPageEndpoints {
    static void register(GameServer s) {
    }
}

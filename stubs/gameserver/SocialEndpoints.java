/* Game-server stand-in (see GameServer): the endpoints of the events tab, ranks, homepages, likes and feedback. */
package gameserver;

final class SocialEndpoints {
    static void register(GameServer s) {
    }
}

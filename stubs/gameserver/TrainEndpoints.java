/* Game-server stand-in (see GameServer): the endpoints of the train game (trains/getinfo, trains/catch, trains/catchnotify). */
package gameserver;

final class TrainEndpoints {
    static void register(GameServer s) {
    }
}

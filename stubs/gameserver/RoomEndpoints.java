/* Game-server stand-in (see GameServer): the endpoints of the claw room (rooms/startcatch, rooms/connect, rooms/catching, rooms/free, rooms/another, toys/shareurl), and machines/result and machines/close, where the claw-machine stand-in (TXWawaPlayer) reports how a play ended and a player who quit. */
package gameserver;

import static gameserver.GameServer.fail;
import static gameserver.GameServer.map;
import static gameserver.GameServer.num;
import static gameserver.GameServer.ok;
import static gameserver.GameServer.str;

import java.util.Map;

final class RoomEndpoints {
    static void register(GameServer s) {
        // A round: the cost is taken and a play recorded; the machine's queue is at wsurl, one per room.
        s.on("rooms/startcatch", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return fail(4104, "登录已过期，请重新登录");
            GameServer.Room r = s.room(num(p, "roomid"));
            if (r == null || !r.enabled) return fail(3001, "房间不存在");
            if (r.player != null && r.player != u) return fail(4004, "有人在玩了");
            if (u.coin < r.toy.cost) return fail(4006, "娃娃币不足");
            s.changeCoin(u, -r.toy.cost, "抓" + r.toy.name);
            GameServer.Play play = new GameServer.Play();
            play.playid = s.plays.size() + 1;
            play.roomid = r.roomid;
            play.user = u;
            play.toy = r.toy;
            play.time = GameServer.now();
            s.plays.add(play);
            return ok(map("playid", "" + play.playid, "wsurl", s.url("machines/" + r.roomid).replaceFirst("^http", "ws")));
        });
        // The player is on the machine from connect until free.
        s.on("rooms/connect", p -> {
            GameServer.Play play = play(s, p);
            if (play == null) return fail(3002, "没有这局游戏");
            s.room(play.roomid).player = play.user;
            return ok(map());
        });
        s.on("rooms/catching", p -> play(s, p) == null ? fail(3002, "没有这局游戏") : ok(map()));
        s.on("rooms/free", p -> {
            GameServer.Room r = s.room(num(p, "roomid"));
            if (r == null) return fail(3001, "房间不存在");
            if (r.player != null && r.player == s.auth(p)) r.player = null;
            return ok(map());
        });
        // Another free claw room, one with the same toy first; with none free, a train.
        s.on("rooms/another", p -> {
            for (GameServer.Room r : s.rooms) {
                if (r.enabled && r.player == null && str(p, "toyid").equals("" + r.toy.toyid)) return ok(another(r));
            }
            for (GameServer.Room r : s.rooms) if (r.enabled && r.player == null) return ok(another(r));
            GameServer.Train t = s.trains.get(0);
            return ok(map("roomtype", 2, "roomid", t.trainid, "cost", t.cost));
        });
        s.on("toys/shareurl", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return fail(4104, "登录已过期，请重新登录");
            return ok(map("shareurl", s.url("pages/share?toyid=" + str(p, "toyid") + "&uid=" + u.uid)));
        });
        // The machine's own report: result 1 when the claw held the prize.
        s.on("machines/result", p -> {
            GameServer.Play play = play(s, p);
            if (play == null) return fail(3002, "没有这局游戏");
            play.won = num(p, "result") == 1;
            if (play.won) s.recordWin(s.room(play.roomid), play.user);
            return ok(map());
        });
        // The machine's report of a player who quit: the room is free again if that player still holds it.
        s.on("machines/close", p -> {
            GameServer.Play play = play(s, p);
            if (play == null) return fail(3002, "没有这局游戏");
            if (s.room(play.roomid).player == play.user) s.room(play.roomid).player = null;
            return ok(map());
        });
    }

    private static Map<String, Object> another(GameServer.Room r) {
        return map("roomtype", 1, "roomid", r.roomid, "cost", r.toy.cost);
    }

    private static GameServer.Play play(GameServer s, Map<String, Object> p) {
        for (GameServer.Play play : s.plays) if (str(p, "playid").equals("" + play.playid)) return play;
        return null;
    }
}

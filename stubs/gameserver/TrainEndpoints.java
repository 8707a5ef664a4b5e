/* Game-server stand-in (see GameServer): the endpoints of the train game (trains/getinfo, trains/catch, trains/catchnotify).
 * A catch takes the train's cost and is won on every toy.winEvery-th catch of that toy on the train; a catchnotify
 * (the app's report of a local miss) records the play lost. */
package gameserver;

import java.util.ArrayList;
import java.util.List;

final class TrainEndpoints {
    static void register(GameServer s) {
        s.on("trains/getinfo", p -> {
            GameServer.Train t = train(s, GameServer.num(p, "trainid"));
            if (t == null) return GameServer.fail(3001, "火车不存在");
            List<Object> front = new ArrayList<>(), back = new ArrayList<>(), winlog = new ArrayList<>();
            for (GameServer.Toy toy : t.toys) {
                front.add(GameServer.map("toyid", toy.toyid, "name", toy.name, "des", toy.des, "icon_train",
                        "toys/" + toy.toyid + "_train.png", "icon_train_wrapper", "" + toy.frame, "thumbnail", toy.thumbnail));
                back.add(GameServer.map("toyid", toy.toyid, "icon_train_back", "toys/" + toy.toyid + "_back.png",
                        "icon_train_wrapper", "" + toy.frame));
            }
            for (GameServer.Play play : s.plays) {
                if (play.trainid == t.trainid && play.won) {
                    winlog.add(0, GameServer.map("uid", "" + play.user.uid, "user", GameServer.map("name", play.user.name,
                            "avatar", s.url(play.user.avatar)), "toyname", play.toy.name, "time", play.time));
                }
            }
            return GameServer.ok(GameServer.map("name", t.name, "toysfront", front, "toysback", back, "winlog", winlog));
        });
        s.on("trains/catch", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return GameServer.fail(4104, "登录已过期，请重新登录");
            GameServer.Train t = train(s, GameServer.num(p, "trainid"));
            GameServer.Toy toy = null;
            for (GameServer.Toy x : t == null ? new ArrayList<GameServer.Toy>() : t.toys) {
                if (x.toyid == GameServer.num(p, "toyid")) toy = x;
            }
            if (toy == null) return GameServer.fail(3001, "火车或娃娃不存在");
            if (u.coin < t.cost) return GameServer.fail(4006, "娃娃币不足");
            int catches = 1;
            for (GameServer.Play play : s.plays) {
                if (play.trainid == t.trainid && play.toy == toy) catches++;
            }
            u.coin -= t.cost;
            GameServer.Play play = new GameServer.Play();
            play.playid = s.plays.size() + 1;
            play.trainid = t.trainid;
            play.user = u;
            play.toy = toy;
            play.won = catches % toy.winEvery == 0;
            play.time = GameServer.now();
            s.plays.add(play);
            return GameServer.ok(GameServer.map("playid", "" + play.playid, "user_coin", u.coin, "result", play.won ? 1 : 0));
        });
        s.on("trains/catchnotify", p -> {
            for (GameServer.Play play : s.plays) {
                if (play.trainid == GameServer.num(p, "trainid") && ("" + play.playid).equals(GameServer.str(p, "playid"))
                        && play.user == s.auth(p)) {
                    play.won = false;
                    return GameServer.ok(GameServer.map());
                }
            }
            return GameServer.fail(3002, "没有这局游戏");
        });
    }

    static GameServer.Train train(GameServer s, int trainid) {
        for (GameServer.Train t : s.trains) if (t.trainid == trainid) return t;
        return null;
    }
}

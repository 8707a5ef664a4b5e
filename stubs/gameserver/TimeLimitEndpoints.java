/* Game-server stand-in (see GameServer): the endpoints of the time-limit room, topics and toy detail. */
package gameserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static gameserver.GameServer.fail;
import static gameserver.GameServer.map;
import static gameserver.GameServer.num;
import static gameserver.GameServer.ok;

final class TimeLimitEndpoints {
    /** A topic: a named page of rooms and trains. */
    static final class Topic {
        int topicid;
        String name, banner;
        final List<Object> members = new ArrayList<>();
    }

    static void register(GameServer s) {
        List<Topic> topics = new ArrayList<>();
        s.rooms.get(0).toy.timeLimit = 60;
        Topic t = new Topic();
        t.topicid = 1;
        t.name = "限时抓专场";
        t.banner = "images/topic_1_banner.png";
        t.members.add(s.rooms.get(0));
        t.members.add(s.rooms.get(1));
        t.members.add(s.rooms.get(4));
        t.members.add(s.trains.get(0));
        topics.add(t);
        s.on("topics/getinfo", p -> {
            for (Topic o : topics) {
                if (o.topicid == num(p, "topicid")) {
                    List<Object> rooms = new ArrayList<>();
                    for (Object m : o.members) rooms.add(m instanceof GameServer.Room ? row(s, (GameServer.Room) m) : row(s, (GameServer.Train) m));
                    return ok(map("topic", map("name", o.name, "banner", s.url(o.banner), "rooms", rooms)));
                }
            }
            return fail(3002, "专题不存在");
        });
    }

    /** The room of a toy: a free one if there is one. */
    static GameServer.Room roomOfToy(GameServer s, int toyid) {
        GameServer.Room found = null;
        for (GameServer.Room r : s.rooms) {
            if (r.toy.toyid == toyid && (found == null || found.player != null)) found = r;
        }
        return found;
    }

    /** rooms/getinfo for the time-limit room: the room's info with its toy's time limit; a room under maintenance can't be caught. */
    static Map<String, Object> info(GameServer s, GameServer.Room r) {
        Map<String, Object> info = s.roomInfo(r);
        @SuppressWarnings("unchecked") Map<String, Object> toy = (Map<String, Object>) info.get("toy");
        toy.put("thumbnail2", r.toy.thumbnail2);
        toy.put("time_limit", r.toy.timeLimit);
        info.put("catchable", r.enabled);
        info.put("uncatchable_tips", r.enabled ? "" : "维护中，请稍后");
        return info;
    }

    private static Map<String, Object> row(GameServer s, GameServer.Room r) {
        return map("roomtype", 1, "toy_id", r.toy.toyid, "time_limit_enable", r.toy.timeLimit > 0 ? "1" : "0",
                "enable", r.enabled ? 1 : 0, "stat", r.player == null ? 1 : 2, "label", r.label, "is_vip", false,
                "thumbnail", s.url(r.toy.thumbnail2), "name", r.toy.name, "cost", r.toy.cost);
    }

    private static Map<String, Object> row(GameServer s, GameServer.Train t) {
        return map("roomtype", 2, "trainid", t.trainid, "label", t.label, "thumbnail", s.url(t.thumbnail),
                "name", t.name, "onplay", t.onplay, "cost", t.cost);
    }
}

/* Game-server stand-in (see GameServer): the endpoints of the events tab, ranks, homepages, likes and feedback. */
package gameserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SocialEndpoints {
    static final int HOMEPAGE_PAGE_SIZE = 10;

    static void register(GameServer s) {
        // Type 4 ranks every user by likes; type 2 by this month's catches and type 3 by all catches, catchers only.
        s.on("users/rank", p -> {
            GameServer.User me = s.auth(p);
            int type = GameServer.num(p, "type");
            String month = new SimpleDateFormat("yyyy-MM").format(new Date());
            List<Map<String, Object>> list = new ArrayList<>();
            for (GameServer.User u : s.users) {
                int wins = 0;
                for (GameServer.Play play : s.plays) {
                    if (play.won && play.user == u && (type != 2 || play.time.startsWith(month))) wins++;
                }
                if (type != 4 && wins == 0) continue;
                list.add(GameServer.map("uid", u.uid, "name", u.name, "avatar", s.url(u.avatar),
                        "like", me != null && u.likedBy.containsKey(me.uid) ? 1 : 0, "like_count", u.likedBy.size(),
                        "win_count", wins));
            }
            String key = type == 4 ? "like_count" : "win_count";
            list.sort((a, b) -> (Integer) b.get(key) - (Integer) a.get(key));
            return GameServer.ok(list);
        });
        // The user's caught toys, one row per toy with its count and latest catch, newest first, by pages.
        s.on("users/homepage", p -> {
            GameServer.User me = s.auth(p), u = user(s, GameServer.num(p, "uid"));
            if (u == null) return GameServer.fail(1003, "用户不存在");
            Map<GameServer.Toy, Map<String, Object>> byToy = new LinkedHashMap<>();
            int catches = 0;
            for (int k = s.plays.size() - 1; k >= 0; k--) {
                GameServer.Play play = s.plays.get(k);
                if (!play.won || play.user != u) continue;
                catches++;
                Map<String, Object> row = byToy.computeIfAbsent(play.toy, t -> GameServer.map("toy",
                        GameServer.map("thumbnail", t.thumbnail, "name", t.name), "count", 0, "time", play.time));
                row.put("count", (Integer) row.get("count") + 1);
            }
            List<Map<String, Object>> rows = new ArrayList<>(byToy.values());
            int from = Math.min(rows.size(), (Math.max(GameServer.num(p, "page"), 1) - 1) * HOMEPAGE_PAGE_SIZE);
            return GameServer.ok(GameServer.map("catched_count", catches, "like_count", u.likedBy.size(),
                    "like", me != null && u.likedBy.containsKey(me.uid) ? 1 : 0,
                    "catched_list", rows.subList(from, Math.min(rows.size(), from + HOMEPAGE_PAGE_SIZE))));
        });
        // result 1 when the like was added (or taken back), 0 when there was nothing to change.
        s.on("likes/do", p -> like(s, p, true));
        s.on("likes/undo", p -> like(s, p, false));
        s.on("challenges/add", p -> {
            GameServer.User me = s.auth(p);
            if (me == null) return GameServer.fail(4104, "登录已过期，请重新登录");
            me.feedback.add(GameServer.str(p, "reason"));
            return GameServer.ok(GameServer.map());
        });
    }

    private static Map<String, Object> like(GameServer s, Map<String, Object> p, boolean like) {
        GameServer.User me = s.auth(p), u = user(s, GameServer.num(p, "like_uid"));
        if (me == null) return GameServer.fail(4104, "登录已过期，请重新登录");
        if (u == null) return GameServer.fail(1003, "用户不存在");
        boolean changed = like ? u.likedBy.putIfAbsent(me.uid, GameServer.now()) == null
                : u.likedBy.remove(me.uid) != null;
        return GameServer.ok(GameServer.map("result", changed ? 1 : 0));
    }

    private static GameServer.User user(GameServer s, int uid) {
        for (GameServer.User u : s.users) if (u.uid == uid) return u;
        return null;
    }
}

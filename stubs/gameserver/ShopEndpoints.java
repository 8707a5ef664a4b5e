/* Game-server stand-in (see GameServer): the endpoints of the coin and diamond shop, bargain and the other lists. */
package gameserver;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

final class ShopEndpoints {
    /** The bargain offer: its coins, its price before cuts, and the lowest price cuts may reach. */
    static final int CUT_COIN = 300, CUT_PRICE = 30, CUT_FLOOR = 1;
    /** The star exchanges of the mini games: {stars, coins}. */
    static final int[][] STAR_PACKS = {{10, 10}, {50, 45}};

    static void register(GameServer s) {
        s.on("toys/diamondlist", p -> {
            List<Object> list = new ArrayList<>();
            for (GameServer.Room r : s.rooms) {
                list.add(GameServer.map("toyid", r.toy.toyid, "name", r.toy.name, "thumbnail2", s.url(r.toy.thumbnail2),
                        "diamond_cost", diamondCost(r.toy), "retail_price", r.toy.cost * 2));
            }
            return GameServer.ok(list);
        });
        s.on("users/diamond", p -> {
            GameServer.User u = s.auth(p);
            return u == null ? GameServer.fail(4104, "登录已过期，请重新登录") : GameServer.ok(GameServer.map("diamond", u.diamond));
        });
        s.on("toys/diamondbuy", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return GameServer.fail(4104, "登录已过期，请重新登录");
            GameServer.Toy toy = toy(s, GameServer.num(p, "toyid"));
            if (toy == null) return GameServer.fail(3002, "商品不存在");
            if (u.diamond < diamondCost(toy)) {
                Map<String, Object> answer = GameServer.fail(4206, "钻石不足");
                // tabid 2: the hall's first claw-machine list, where diamonds are won.
                answer.put("data", GameServer.map("tips", "钻石不足，去抓娃娃赢钻石吧", "tabid", 2));
                return answer;
            }
            u.diamond -= diamondCost(toy);
            GameServer.Play play = new GameServer.Play();
            play.playid = nextPlayId(s);
            play.user = u;
            play.toy = toy;
            play.won = true;
            play.time = GameServer.now();
            s.plays.add(play);
            return GameServer.ok(GameServer.map("toyid", toy.toyid, "toyname", toy.name, "user_diamond", u.diamond));
        });
        s.on("orders/cutinfo", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return GameServer.fail(4104, "登录已过期，请重新登录");
            int cut = 0;
            List<Object> avatars = new ArrayList<>();
            for (Map<String, Object> c : u.cuts) {
                cut += ((Number) c.get("price")).intValue();
                avatars.add(s.url((String) c.get("avatar")));
            }
            int price = Math.max(CUT_FLOOR, CUT_PRICE - cut);
            long left = Duration.between(LocalDateTime.now(), LocalDateTime.now().toLocalDate().plusDays(1).atStartOfDay()).getSeconds();
            return GameServer.ok(GameServer.map("orderid", "cut" + u.uid, "price", price, "price_original", CUT_PRICE,
                    "price_cuted", CUT_PRICE - price, "time_remain", LocalTime.ofSecondOfDay(left % 86400) + "后结束",
                    "cuts_count", u.cuts.size(), "allow_cut", price > CUT_FLOOR ? 1 : 0, "allow_pay", 1,
                    "detail", new ArrayList<>(u.cuts), "coin", CUT_COIN, "nocut_tips", "还没有好友帮你砍价，快邀请好友吧",
                    "avatars", avatars));
        });
        // The bargain order is paid at its cut price like a recharge order (WeChat or Alipay), for its coins.
        s.on("orders/cutprepay", p -> {
            GameServer.Order o = cutOrder(s, p);
            if (o == null) return GameServer.fail(4104, "登录已过期，请重新登录");
            // Both noncestr and sign are just the order number, not a random nonce and a computed
            // signature as WeChat Pay expects. A real WeChat client would refuse these parameters.
            return GameServer.ok(GameServer.map("out_trade_no", o.no, "appid", "YOUR_WECHAT_APP_ID", "partnerid", "1900000000",
                    "prepayid", "wx" + o.no, "package", "Sign=WXPay", "noncestr", o.no, "timestamp",
                    String.valueOf(System.currentTimeMillis() / 1000), "sign", o.no));
        });
        s.on("orders/cutalipay", p -> {
            GameServer.Order o = cutOrder(s, p);
            if (o == null) return GameServer.fail(4104, "登录已过期，请重新登录");
            // This orderstring has only method and out_trade_no, with no biz_content, app id or
            // sign, unlike the signed order string Alipay's app payment takes.
            return GameServer.ok(GameServer.map("orderstring", "method=alipay.trade.app.pay&out_trade_no=" + o.no));
        });
        s.on("plays/openbox", p -> {
            GameServer.User u = s.auth(p);
            for (GameServer.Play play : s.plays) {
                if (play.playid == GameServer.num(p, "playid") && play.user == u && play.stat == 1 && !play.toy.box.isEmpty()) {
                    play.toy = play.toy.box.get(ThreadLocalRandom.current().nextInt(play.toy.box.size()));
                    return GameServer.ok(GameServer.map("toy_name", play.toy.name, "toy_thumbnail", s.url(play.toy.thumbnail)));
                }
            }
            return GameServer.fail(3003, "记录不存在");
        });
        s.on("rooms/more", p -> {
            GameServer.Room here = null;
            for (GameServer.Room r : s.rooms) if (r.toy.toyid == GameServer.num(p, "toyid")) here = r;
            List<Object> popular = new ArrayList<>(), same = new ArrayList<>(), freeRooms = new ArrayList<>();
            int free = 0;
            for (GameServer.Room r : s.rooms) {
                if (r == here || !r.enabled) continue;
                if (r.player != null) {
                    popular.add(GameServer.map("toyid", r.toy.toyid, "time_limit_enable", "0", "name", r.toy.name,
                            "thumbnail", s.url(r.toy.thumbnail)));
                }
                if (here != null && r.listtype == here.listtype) {
                    same.add(GameServer.map("toyid", r.toy.toyid, "time_limit_enable", r.toy.timeLimit > 0 ? "1" : "0", "thumbnail", s.url(r.toy.thumbnail),
                            "stat", r.player == null ? "1" : "2"));
                    if (r.player == null) free++;
                    if (r.player == null) freeRooms.add(same.get(same.size() - 1));
                }
            }
            return GameServer.ok(GameServer.map("popular_rooms", popular, "same_rooms", same, "free_rooms", freeRooms, "free_count", free,
                    "same_count", same.size()));
        });
        s.on("virtual/showlist", p -> {
            List<Object> list = new ArrayList<>();
            for (GameServer.Train t : s.trains) {
                if (t.listtype == GameServer.num(p, "type")) {
                    list.add(GameServer.map("trainid", t.trainid, "cost", t.cost, "thumbnail", t.thumbnail, "name", t.name,
                            "onplay", t.onplay, "label", t.label));
                }
            }
            return GameServer.ok(list);
        });
        s.on("stars/showlist", p -> {
            List<Object> list = new ArrayList<>();
            for (int[] pack : STAR_PACKS) list.add(GameServer.map("stars", pack[0], "coins", pack[1]));
            return GameServer.ok(list);
        });
        s.on("stars/exchange", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return GameServer.fail(4104, "登录已过期，请重新登录");
            for (int[] pack : STAR_PACKS) {
                if (pack[0] == GameServer.num(p, "stars")) {
                    if (u.coin < pack[1]) return GameServer.fail(4006, "娃娃币不足");
                    u.coin -= pack[1];
                    u.stars += pack[0];
                    return GameServer.ok(GameServer.map("user_coin", u.coin, "stars", u.stars));
                }
            }
            return GameServer.fail(3004, "没有这个兑换");
        });
    }

    /** A new order of the user's bargain at its cut price; the user's cuts are used up once it is paid. */
    static GameServer.Order cutOrder(GameServer s, Map<String, Object> p) {
        GameServer.User u = s.auth(p);
        if (u == null) return null;
        int cut = 0;
        for (Map<String, Object> c : u.cuts) cut += ((Number) c.get("price")).intValue();
        GameServer.Order o = OrderEndpoints.order(s, u, CUT_COIN, "" + Math.max(CUT_FLOOR, CUT_PRICE - cut), null);
        if (s.paying) {
            OrderEndpoints.pay(o);
            u.cuts.clear();
        }
        return o;
    }

    static int diamondCost(GameServer.Toy toy) {
        return toy.cost * 10;
    }

    static GameServer.Toy toy(GameServer s, int toyid) {
        for (GameServer.Room r : s.rooms) if (r.toy.toyid == toyid) return r.toy;
        return null;
    }

    static int nextPlayId(GameServer s) {
        int id = 0;
        for (GameServer.Play play : s.plays) id = Math.max(id, play.playid);
        return id + 1;
    }
}

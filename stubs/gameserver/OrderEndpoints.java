/*
 * Game-server stand-in (see GameServer): the endpoints of recharge and payment (orders/*). orders/prepay (WeChat) and
 * orders/alipay create an unpaid order for a price of the list; orders/query answers its state. Only a test's own call
 * (GameServer.setPaying, friendPays) pays an order, which then adds its coins to the user once.
 */
package gameserver;

import static gameserver.GameServer.fail;
import static gameserver.GameServer.map;
import static gameserver.GameServer.ok;
import static gameserver.GameServer.str;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class OrderEndpoints {
    /** The share icon, a one-pixel PNG as a data URL, since this server serves no images. */
    static final String ICON = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4X8oAAAPrAXXGFKmVAAAAAElFTkSuQmCC";

    static void register(GameServer s) {
        int[] coins = {60, 300, 680, 1280, 3280};
        String[] prices = {"6", "30", "68", "128", "328"};
        for (int k = 0; k < coins.length; k++) s.prices.put(coins[k], prices[k]);

        s.on("orders/showlist", p -> {
            if (s.auth(p) == null) return fail(4104, "登录已过期，请重新登录");
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Integer, String> e : s.prices.entrySet()) {
                list.add(map("coin", e.getKey(), "price", e.getValue()));
            }
            Map<String, Object> data = map("list", list);
            // The friend-pay offer shows while its promotion (id "2", the hall banner that opens it) runs.
            for (GameServer.Promotion o : s.promotions) {
                if ("2".equals(o.id)) data.put("upayinfo", map("label", "", "banner", s.url(o.banner)));
            }
            return ok(data);
        });
        s.on("orders/prepay", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return fail(4104, "登录已过期，请重新登录");
            GameServer.Order o = order(s, u, p);
            if (o == null) return fail(5001, "没有这个价格");
            // The noncestr and sign here are fresh random hex strings rather than a signature
            // computed over the other fields, as WeChat Pay's app payment requires. The prepayid
            // is also just the order number with "wx" in front of it, so a real WeChat client
            // would refuse these parameters.
            return ok(map("out_trade_no", o.no, "appid", "YOUR_WECHAT_APP_ID", "partnerid", "1900000000",
                    "prepayid", "wx" + o.no, "package", "Sign=WXPay", "noncestr", hex(),
                    "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", hex()));
        });
        s.on("orders/alipay", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return fail(4104, "登录已过期，请重新登录");
            GameServer.Order o = order(s, u, p);
            if (o == null) return fail(5001, "没有这个价格");
            String biz = "{\"out_trade_no\":\"" + o.no + "\",\"total_amount\":\"" + o.price + "\",\"subject\":\""
                    + o.coin + "娃娃币\"}";
            // This orderstring carries only method and biz_content. Alipay's app payment expects a
            // signed string that also has the app id, charset, timestamp, version and sign, so a
            // real Alipay client cannot open a payment from it.
            return ok(map("orderstring", "method=alipay.trade.app.pay&biz_content="
                    + URLEncoder.encode(biz, StandardCharsets.UTF_8)));
        });
        s.on("orders/query", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return fail(4104, "登录已过期，请重新登录");
            for (GameServer.Order o : s.orders) {
                if (o.user == u && o.no.equals(str(p, "out_trade_no"))) {
                    return ok(map("stat", o.paid ? 1 : 0, "user_coin", u.coin, "coin_change", o.paid ? o.coin : 0));
                }
            }
            return fail(5002, "订单不存在");
        });
        s.on("orders/upayurl", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return fail(4104, "登录已过期，请重新登录");
            return ok(map("url", s.url("pages/upay?uid=" + u.uid), "title", "找朋友充值",
                    "desc", u.name + "请你帮忙充值娃娃币", "icon", ICON));
        });
        s.on("orders/upaylist", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return fail(4104, "登录已过期，请重新登录");
            List<Object> list = new ArrayList<>();
            for (GameServer.Order o : s.orders) {
                if (o.user == u && o.friend != null && o.paid) {
                    list.add(0, map("wx_avatar", s.url("images/wx_" + o.no + ".png"), "wx_nickname", o.friend,
                            "time", o.time, "coin", o.coin));
                }
            }
            return ok(list);
        });
    }

    /** A new order for the list's entry at the request's price (a number or its text), or null if none. */
    private static GameServer.Order order(GameServer s, GameServer.User u, Map<String, Object> p) {
        BigDecimal price;
        try {
            price = new BigDecimal(str(p, "price").trim());
        } catch (NumberFormatException e) {
            return null;
        }
        for (Map.Entry<Integer, String> e : s.prices.entrySet()) {
            if (new BigDecimal(e.getValue()).compareTo(price) == 0) {
                GameServer.Order o = order(s, u, e.getKey(), e.getValue(), null);
                if (s.paying) pay(o);
                return o;
            }
        }
        return null;
    }

    static GameServer.Order order(GameServer s, GameServer.User u, int coin, String price, String friend) {
        GameServer.Order o = new GameServer.Order();
        o.no = String.format("%d%04d", System.currentTimeMillis(), s.orders.size() + 1);
        o.user = u;
        o.coin = coin;
        o.price = price;
        o.friend = friend;
        o.time = GameServer.now();
        s.orders.add(o);
        return o;
    }

    /** Marks the order paid; the first time, its coins go to its user. */
    static void pay(GameServer.Order o) {
        if (!o.paid) {
            o.paid = true;
            o.user.coin += o.coin;
        }
    }

    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

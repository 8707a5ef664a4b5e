/* Game-server stand-in (see GameServer): the endpoints of the personal pages, bag, shipping, invite and mailbox. */
package gameserver;

import static gameserver.GameServer.fail;
import static gameserver.GameServer.map;
import static gameserver.GameServer.num;
import static gameserver.GameServer.ok;
import static gameserver.GameServer.str;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class UserPageEndpoints {
    static final int PAGE_SIZE = 20, POSTAGE = 30, INVITE_BONUS = 20;
    /** A small placeholder PNG, the share icon of the invite (the app loads it before sharing). */
    static final String SHARE_ICON = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    static void register(GameServer s) {
        s.on("users/coinchangelist", p -> {
            GameServer.User u = s.auth(p);
            return u == null ? fail(4104, "登录已过期，请重新登录") : ok(page(u.coinChanges, p));
        });
        s.on("likes/showlist", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return fail(4104, "登录已过期，请重新登录");
            List<Object> likes = new ArrayList<>();
            for (Map.Entry<Integer, String> like : u.likedBy.entrySet()) {
                for (GameServer.User from : s.users) {
                    if (from.uid == like.getKey()) {
                        likes.add(map("from", map("name", from.name, "avatar", s.url(from.avatar)), "time", like.getValue()));
                    }
                }
            }
            return ok(page(likes, p));
        });
        s.on("users/maillist", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return fail(4104, "登录已过期，请重新登录");
            List<Object> list = new ArrayList<>();
            for (Object m : page(u.mails, p)) {
                ((GameServer.Mail) m).read = true;
                list.add(map("content", ((GameServer.Mail) m).content, "time", ((GameServer.Mail) m).time));
            }
            return ok(list);
        });
        s.on("users/playlist", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return fail(4104, "登录已过期，请重新登录");
            List<Object> list = new ArrayList<>();
            for (GameServer.Play play : s.plays) {
                if (play.user == u) {
                    list.add(map("playid", play.playid, "toyid", play.toy.toyid, "result", play.won ? "1" : "0",
                            "challenge", play.challenge == null ? "0" : "1", "time", play.time,
                            "toy", map("name", play.toy.name, "thumbnail", play.toy.thumbnail),
                            "roomtype", play.trainid != 0 ? "2" : "1"));
                }
            }
            return ok(page(list, p));
        });
        s.on("plays/challenge", p -> {
            GameServer.Play play = play(s, p, num(p, "playid"));
            if (play == null || play.challenge != null) return fail(4005, "无法申诉");
            play.challenge = str(p, "reason");
            return ok(map());
        });
        s.on("users/invitecode", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return fail(4104, "登录已过期，请重新登录");
            return ok(map("invitecode", inviteCode(u), "entercode", u.invitedBy == null ? 1 : 0,
                    "inviteimage", s.url("images/invite_banner.png"), "title", "一起来抓娃娃",
                    "desc", "填我的邀请码 " + inviteCode(u) + "，各得" + INVITE_BONUS + "个娃娃币", "icon", SHARE_ICON));
        });
        s.on("users/invitebonus", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return fail(4104, "登录已过期，请重新登录");
            for (GameServer.User inviter : s.users) {
                if (inviter != u && u.invitedBy == null && inviteCode(inviter).equalsIgnoreCase(str(p, "invitecode").trim())) {
                    u.invitedBy = inviter;
                    s.changeCoin(u, INVITE_BONUS, "填写邀请码奖励");
                    s.changeCoin(inviter, INVITE_BONUS, "邀请好友奖励");
                    return ok(map("user_coin", u.coin, "coin_change", INVITE_BONUS));
                }
            }
            return fail(14003, "无效的邀请码");
        });
        s.on("users/winlist", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return fail(4104, "登录已过期，请重新登录");
            List<Object> list = new ArrayList<>();
            for (GameServer.Play play : s.plays) {
                // The bag's pages (BagListFragment) ask for the prizes still in the bag (exchanged 0) or the handled ones (1).
                boolean shown = !p.containsKey("exchanged") || (num(p, "exchanged") == 0) == (play.stat == 1);
                if (play.user == u && play.won && shown) {
                    list.add(map("stat", "" + play.stat, "playid", play.playid, "uid", u.uid, "toyid", play.toy.toyid,
                            "result", "1", "time", play.time, "toy", map("name", play.toy.name,
                                    "thumbnail", play.toy.thumbnail, "exchange_coin", play.toy.cost, "isbox", play.toy.box.isEmpty() ? 0 : 1),
                            "package", play.stat != 3 ? null : map("express_company", play.expressCompany,
                                    "express_no", play.expressNo, "plus", "")));
                }
            }
            return ok(map("winlist", page(list, p), "package_cost", POSTAGE, "package_cost_unit", "娃娃币", "package_cash_pay", false,
                    "addrinfo", u.address));
        });
        s.on("plays/exchange", p -> {
            GameServer.Play play = play(s, p, num(p, "playid"));
            if (play == null || !play.won || play.stat != 1) return fail(4005, "奖品不可兑换");
            play.stat = 2;
            s.changeCoin(play.user, play.toy.cost, "兑换" + play.toy.name);
            return ok(map("user_coin", play.user.coin));
        });
        s.on("plays/package", p -> {
            GameServer.User u = s.auth(p);
            if (u == null) return fail(4104, "登录已过期，请重新登录");
            List<GameServer.Play> prizes = new ArrayList<>();
            for (Object id : (List<?>) p.get("playid")) {
                GameServer.Play play = play(s, p, Integer.parseInt(id.toString()));
                if (play == null || !play.won || play.stat != 1) return fail(4005, "奖品不可发货");
                prizes.add(play);
            }
            if (prizes.size() == 1 && u.coin < POSTAGE) return fail(4006, "娃娃币不足");
            if (prizes.size() == 1) s.changeCoin(u, -POSTAGE, "邮费");
            for (GameServer.Play play : prizes) play.stat = 3;
            if (num(p, "addrdefault") == 1) {
                for (String key : new String[]{"receiver", "mobile", "province", "city", "district", "location"}) {
                    u.address.put(key, str(p, key));
                }
            }
            return ok(map());
        });
    }

    /** The page's rows (param page, from 1) of the list, newest first. */
    static List<Object> page(List<?> oldestFirst, Map<String, Object> p) {
        List<Object> list = new ArrayList<>(oldestFirst);
        Collections.reverse(list);
        int from = Math.max(0, num(p, "page") - 1) * PAGE_SIZE;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    /** The requesting user's play of that id, or null. */
    static GameServer.Play play(GameServer s, Map<String, Object> p, int playid) {
        GameServer.User u = s.auth(p);
        for (GameServer.Play play : s.plays) {
            if (play.playid == playid && play.user == u && u != null) return play;
        }
        return null;
    }

    static String inviteCode(GameServer.User u) {
        return Integer.toString(u.uid, 36).toUpperCase();
    }
}

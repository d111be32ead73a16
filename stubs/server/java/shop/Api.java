// Stand-in for the shop's backend (stubs/server): every API action, answered from the shop's state.
package shop;

import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import shop.Shop.*;

final class Api {
    record Reply(int status, String type, String body) {}
    /** An answer sent as is, without the {"code","result"} envelope. */
    private record Bare(JSONObject body) {}

    private static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";
    private static final Object NULL = JSONObject.NULL;
    private final Shop s;

    Api(Shop s) { this.s = s; }

    Reply call(ShopServer.Req r) {
        boolean text = r.action.equals("user-reg") || r.action.equals("user-forget");
        synchronized (s) {
            try {
                Object result = route(r);
                if (text) return new Reply(200, TEXT, result.toString());
                if (result instanceof Bare b) return new Reply(200, JSON, b.body().toString());
                return new Reply(200, JSON, obj("code", 0, "result", result).toString());
            } catch (Refused e) {
                if (text) return new Reply(400, TEXT, e.getMessage());
                return new Reply(e.code == 404 ? 404 : 200, JSON,
                        obj("code", e.code == 404 ? -1 : e.code, "result", e.getMessage()).toString());
            }
        }
    }

    private Object route(ShopServer.Req r) {
        String m = r.method;
        switch (r.action) {
            case "advert": {
                JSONArray out = new JSONArray();
                for (Advert a : s.adverts) {
                    Item it = a.targetType.equals("item") ? s.item(a.targetPoint) : null;
                    out.put(obj("id", a.id, "title", a.title, "cover", a.cover, "target_type", a.targetType,
                            "target_point", String.valueOf(a.targetPoint), "last_period", obj("id", it == null ? 0 : s.selling(it).id)));
                }
                return out;
            }
            case "all-comment": return page(r, approved(c -> true), this::commentRow);
            case "all-item-name": {
                JSONArray out = new JSONArray();
                for (Item it : s.items) out.put(obj("id", it.id, "name", it.name));
                return out;
            }
            case "article": {
                Article a = Shop.find(s.articles, x -> x.id == r.argId());
                if (a == null) throw new Refused(-1, "文章不存在");
                return put(article(a), "category_id", a.category);
            }
            case "article-list": {
                JSONArray out = new JSONArray();
                for (Article a : s.articles) if (a.category == r.argId()) out.put(article(a));
                return out;
            }
            case "buying": {
                JSONArray out = new JSONArray();
                for (Order o : newest(s.orders, o -> true).subList(0, Math.min(10, s.orders.size()))) out.put(purchaseRow(o));
                return out;
            }
            case "cart": {
                User u = user(r);
                if (m.equals("POST")) {
                    Period p = s.period(r.i("period_id", 0));
                    if (p == null && s.item(r.i("item_id", 0)) != null) p = s.selling(s.item(r.i("item_id")));
                    if (p == null) throw new Refused(-1, "商品不存在");
                    s.addToCart(u, p);
                    return "已加入购物车";
                }
                if (m.equals("PUT")) {
                    s.setQuantity(u, r.i("cart_id"), r.i("quantity"));
                    return "修改成功";
                }
                if (m.equals("DELETE")) {
                    s.removeFromCart(u, r.argId() > 0 ? r.argId() : r.i("cart_id"));
                    return "删除成功";
                }
                JSONArray out = new JSONArray();
                for (CartLine l : s.cart(u))
                    out.put(put(periodRow(l.period), "cart_id", l.id, "cart_quantity", l.quantity));
                return out;
            }
            case "cart-checkout": {
                List<Order> made = s.checkout(user(r));
                return "支付成功，共参与" + made.stream().mapToInt(o -> o.quantity).sum() + "人次";
            }
            case "cart-count": {
                User u = s.byToken(r.p("app_token"));
                return String.valueOf(u == null ? 0 : s.cart(u).size());
            }
            case "comment": {
                User u = user(r);
                List<String> images = new ArrayList<>();
                r.files.forEach((k, v) -> { if (k.startsWith("image")) images.addAll(v); });
                Comment c = s.postComment(u, r.i("comment_id", 0), r.i("period_id", 0), r.p("content"), images);
                return new Bare(obj("code", 0, "result", c.status, "comment_id", c.id, "error", c.error,
                        "message", c.status == 2 ? "晒单已通过审核" : "晒单未通过审核：" + c.error));
            }
            case "comment-details": {
                Comment c = s.comment(r.argId());
                if (c == null) throw new Refused(-1, "晒单不存在");
                return obj("details", commentRow(c), "order_quantity", String.valueOf(s.quantity(c.user, c.period)));
            }
            case "credit-exchange": {
                s.exchange(user(r), r.i("number"));
                return "兑换成功";
            }
            case "credit-show": {
                Credit c = Shop.find(s.credits, x -> x.id == r.argId());
                if (c == null) throw new Refused(-1, "积分记录不存在");
                return creditRow(c);
            }
            case "item": {
                int type = r.i("type", 1), order = r.i("order", 2);
                List<Period> list = sellingOf(it -> type < 2 || type > 7 || it.type == type);
                Comparator<Period> by = switch (order) {
                    case 3 -> Comparator.comparing((Period p) -> p.createdAt).reversed();
                    case 4 -> Comparator.comparingInt(Period::unsold);
                    case 5 -> Comparator.comparingInt((Period p) -> p.item.price).reversed();
                    default -> Comparator.comparingInt((Period p) -> p.selled).reversed();
                };
                list.sort(by.thenComparingInt(p -> p.item.id));
                return obj("period", page(r, list, this::periodRow));
            }
            case "item-show": {
                Period p = period(r);
                Period last = null;
                for (Period q : s.periods)
                    if (q.item == p.item && q != p && q.status == 2 && (last == null || q.winAt.compareTo(last.winAt) > 0)) last = q;
                JSONObject per = put(periodRow(p), "item_images", new JSONArray(p.item.images),
                        "item_description", p.item.description, "period_status", p.status);
                return obj("period", per, "comment_count", String.valueOf(approvedOf(p.item).size()),
                        "last_win", last == null ? NULL : winInfo(last));
            }
            case "message-show": {
                User u = user(r);
                Message msg = Shop.find(s.messages, x -> x.id == r.argId() && x.user == u);
                if (msg == null) throw new Refused(-1, "消息不存在");
                msg.status = 1;
                return messageRow(msg);
            }
            case "money-recharge": {
                User u = user(r);
                try {
                    return s.recharge(u, Long.parseLong(r.p("money").trim().replaceFirst("\\.0*$", ""))).id;
                } catch (NumberFormatException e) {
                    throw new Refused(-1, "请输入正确的充值金额");
                }
            }
            case "money-notify": {
                s.paid(r.i("id"));
                return "充值成功";
            }
            case "my-comment": {
                User u = user(r);
                return page(r, newest(s.comments, c -> c.user == u), c -> obj("id", c.id, "status", c.status,
                        "error", c.error, "content", c.content, "images", new JSONArray(c.images), "created_at", c.createdAt,
                        "period", obj("id", c.period.id, "season", c.period.season), "item", obj("id", c.period.item.id,
                        "name", c.period.item.name)));
            }
            case "my-message": {
                User u = user(r);
                return page(r, newest(s.messages, x -> x.user == u), Api::messageRow);
            }
            case "my-money": {
                User u = user(r);
                return page(r, newest(s.recharges, x -> x.user == u), x -> obj("id", x.id, "money", price(x.money),
                        "status", x.status, "created_at", x.createdAt, "updated_at", x.updatedAt));
            }
            case "my-order": {
                User u = s.byToken(r.p("app_token"));
                int status = r.i("status", -1);
                return new Bare(put(page(r, u == null ? List.of() : buyRows(u, status), x -> x), "code", 0));
            }
            case "my-win": {
                User u = user(r);
                return page(r, won(p -> p.winner() == u), p -> {
                    Comment c = s.commentOf(p);
                    return put(winInfo(p), "win_address", p.address, "comment_id", c == null ? 0 : c.id,
                            "comment_status", c == null ? -1 : c.status, "comment_error", c == null ? "" : c.error);
                });
            }
            case "order": {
                Period p = s.period(r.i("period_id", 0));
                User u = s.user(r.i("user_id", 0));
                JSONArray out = new JSONArray();
                int total = 0;
                for (Order o : newest(s.orders, o -> o.period == p && o.user == u)) {
                    total += o.quantity;
                    out.put(obj("id", o.id, "created_at", o.createdAt, "quantity", o.quantity,
                            "numbers", new JSONArray(o.numbers)));
                }
                return obj("total", String.valueOf(total), "order", out);
            }
            case "order-show-numbers": {
                Order o = s.order(r.i("order_id"));
                int from = (Math.max(1, r.i("page", 1)) - 1) * 40;
                List<Integer> nums = o == null ? List.of() : o.numbers;
                return new JSONArray(nums.subList(Math.min(from, nums.size()), Math.min(from + 40, nums.size())));
            }
            case "other-buy-list": {
                User u = s.user(r.argId());
                return page(r, u == null ? List.of() : buyRows(u, -1), x -> x);
            }
            case "other-comment-list": return page(r, approved(c -> c.user.id == r.argId()), this::commentRow);
            case "other-show": {
                User u = s.user(r.argId());
                if (u == null) throw new Refused(-1, "用户不存在");
                return obj("user", publicUser(u), "order_count", String.valueOf(buyRows(u, -1).size()),
                        "win_count", String.valueOf(won(p -> p.winner() == u).size()),
                        "comment_count", String.valueOf(approved(c -> c.user == u).size()));
            }
            case "other-win-list": return page(r, won(p -> p.winner() != null && p.winner().id == r.argId()), this::winInfo);
            case "period-all-list": {
                Period p = period(r);
                List<Period> list = new ArrayList<>();
                for (Period q : s.periods) if (q.item == p.item) list.add(q);
                list.sort(Comparator.comparingInt((Period q) -> q.season).reversed());
                return page(r, list, q -> obj("id", q.id, "season", q.season, "status", q.status));
            }
            case "period-comment": {
                Period p = period(r);
                return page(r, approvedOf(p.item), this::commentRow);
            }
            case "period-order": {
                Period p = period(r);
                return page(r, newest(s.orders, o -> o.period == p), this::purchaseRow);
            }
            case "search": {
                String name = r.p("name").trim().toLowerCase();
                int type = r.i("type", 1);
                List<Period> list = sellingOf(it -> it.name.toLowerCase().contains(name) && (type < 2 || type > 7 || it.type == type));
                return page(r, list, this::periodRow);
            }
            case "server-now-time": return Shop.now();
            case "total-order": return page(r, newest(s.orders, o -> true), this::purchaseRow);
            case "upload-avatar": {
                user(r);
                List<String> f = r.files.containsKey("image") ? r.files.get("image")
                        : r.files.values().stream().findFirst().orElse(List.of());
                if (f.isEmpty()) throw new Refused(-1, "请选择图片");
                return f.get(0);
            }
            case "user-credit-list": {
                User u = user(r);
                return page(r, newest(s.credits, c -> c.user == u), Api::creditRow);
            }
            case "user-reg": return register(r);
            case "user-forget": return forget(r);
            case "user-info": return userJson(user(r), r.p("app_token"));
            case "user-login": {
                User u = s.login(r.p("phone").trim(), r.p("password"));
                return userJson(u, u.token);
            }
            case "user-update": return userJson(update(user(r), r), r.p("app_token"));
            case "user-update-password": {
                User u = user(r);
                if (!u.password.equals(r.p("password"))) throw new Refused(-1, "原密码错误");
                Shop.checkPassword(r.p("new_password"), r.p("repeat_new_password"));
                u.password = r.p("new_password");
                return "修改成功";
            }
            case "user-update-phone": return changePhone(user(r), r);
            case "win": {
                JSONArray waiting = new JSONArray();
                List<Period> list = new ArrayList<>();
                for (Period p : s.periods) if (p.status == 1) list.add(p);
                list.sort(Comparator.comparing((Period p) -> p.updatedAt).reversed());
                for (Period p : list) waiting.put(put(periodRow(p), "period_status", p.status, "period_updated_at", p.updatedAt));
                return obj("period", waiting, "end", page(r, won(p -> true), this::winInfo));
            }
            case "win-address": {
                Period p = s.period(r.i("period_id"));
                s.winAddress(user(r), p, r.p("address"));
                return obj("period_id", p.id, "win_address", p.address, "express_type", p.expressType,
                        "express_number", p.expressNumber);
            }
            case "win-show": {
                Period p = period(r);
                User w = p.winner(), me = s.byToken(r.p("app_token"));
                Period now = s.selling(p.item);
                return obj("win", w == null ? NULL : winInfo(p), "my_buy", me == null ? NULL : (Object) s.quantity(me, p),
                        "order_quantity", String.valueOf(w == null ? 0 : s.quantity(w, p)),
                        "comment_count", String.valueOf(approvedOf(p.item).size()),
                        "period_season", now == null ? NULL : obj("period_id", now.id, "period_season", now.season));
            }
            case "address": {
                User u = user(r);
                if (m.equals("PUT") || m.equals("POST")) {
                    if (r.p("name").isBlank() || r.p("phone").isBlank() || r.p("detail").isBlank())
                        throw new Refused(-1, "请填写完整的收货信息");
                    s.setAddress(u, r.p("name"), r.p("phone"), r.i("province_id", 0), r.i("city_id", 0), r.i("county_id", 0), r.p("detail"));
                }
                return address(u.address);
            }
            default: throw new Refused(404, "没有这个接口");
        }
    }

    // ---- users ----

    private User user(ShopServer.Req r) {
        User u = s.byToken(r.p("app_token"));
        if (u == null) throw new Refused(-2, "请先登录");
        return u;
    }

    private Period period(ShopServer.Req r) {
        Period p = s.period(r.argId());
        if (p == null) throw new Refused(-1, "商品不存在");
        return p;
    }

    private String register(ShopServer.Req r) {
        String phone = r.p("phone").trim();
        Shop.checkPhone(phone);
        if (s.byPhone(phone) != null) throw new Refused(-1, "该手机号已注册");
        switch (r.argId()) {
            case 1: s.sendCode(phone); return "验证码已发送";
            case 2: s.checkCode(phone, r.p("code")); return "验证成功";
            case 3:
                s.checkCode(phone, r.p("code"));
                Shop.checkPassword(r.p("password"), r.p("repeat_password"));
                s.register(phone, r.p("nickname").trim(), r.p("password"));
                s.smsCodes.remove(phone);
                return "注册成功";
            default: throw new Refused(-1, "参数错误");
        }
    }

    private String forget(ShopServer.Req r) {
        String phone = r.p("phone").trim();
        Shop.checkPhone(phone);
        User u = s.byPhone(phone);
        if (u == null) throw new Refused(-1, "该手机号未注册");
        switch (r.argId()) {
            case 1: s.sendCode(phone); return "验证码已发送";
            case 2: s.checkCode(phone, r.p("code")); return "验证成功";
            case 3:
                s.checkCode(phone, r.p("code"));
                Shop.checkPassword(r.p("password"), r.p("repeat_password"));
                u.password = r.p("password");
                s.smsCodes.remove(phone);
                return "密码已重置，请重新登录";
            default: throw new Refused(-1, "参数错误");
        }
    }

    private String changePhone(User u, ShopServer.Req r) {
        String step = r.arg, np = r.p("new_phone").trim();
        if (step.equals("1")) { s.sendCode(u.phone); return "验证码已发送到原手机"; }
        s.checkCode(u.phone, r.p("code"));
        if (step.equals("2")) return "验证成功";
        Shop.checkPhone(np);
        if (s.byPhone(np) != null) throw new Refused(-1, "该手机号已被使用");
        if (step.equals("3")) { s.sendCode(np); return "验证码已发送到新手机"; }
        if (!step.equals("4")) throw new Refused(-1, "参数错误");
        s.checkCode(np, r.p("new_code"));
        s.smsCodes.remove(u.phone);
        s.smsCodes.remove(np);
        u.phone = np;
        return "手机号修改成功，请重新登录";
    }

    private User update(User u, ShopServer.Req r) {
        Map<String, String> p = r.params;
        if (p.containsKey("nickname")) {
            String n = p.get("nickname").trim();
            if (n.isEmpty() || n.length() > 20) throw new Refused(-1, "昵称为1到20个字");
            u.nickname = n;
        }
        if (p.containsKey("email")) {
            String e = p.get("email").trim();
            if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refused(-1, "邮箱格式不正确");
            u.email = e;
        }
        if (p.containsKey("sex")) {
            if (!p.get("sex").matches("[12]")) throw new Refused(-1, "性别不正确");
            u.sex = p.get("sex");
        }
        if (p.containsKey("avatar")) {
            if (p.get("avatar").isBlank()) throw new Refused(-1, "请选择头像");
            u.avatar = p.get("avatar").trim();
        }
        if (p.containsKey("province_id") || p.containsKey("city_id")) {
            int pr = r.i("province_id", 0), ci = r.i("city_id", 0);
            if (pr < 0 || ci < 0 || (pr > 0) != (ci > 0)) throw new Refused(-1, "请选择省份和城市");
            u.provinceId = pr;
            u.cityId = ci;
        }
        return u;
    }

    // ---- lists ----

    /** One page of 10 from page 1; past the end, an empty data array. */
    private static <T> JSONObject page(ShopServer.Req r, List<T> rows, Function<T, Object> row) {
        int page = Math.max(1, r.i("page", 1)), from = (page - 1) * 10;
        JSONArray data = new JSONArray();
        for (int i = from; i < Math.min(rows.size(), from + 10); i++) data.put(row.apply(rows.get(i)));
        return obj("data", data, "last_page", (rows.size() + 9) / 10, "current_page", page, "total", rows.size());
    }

    private static <T> List<T> newest(List<T> all, Predicate<T> test) {
        List<T> out = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) if (test.test(all.get(i))) out.add(all.get(i));
        return out;
    }

    private List<Comment> approved(Predicate<Comment> test) {
        List<Comment> out = newest(s.comments, c -> c.status == 2 && test.test(c));
        out.sort(Comparator.comparing((Comment c) -> c.createdAt).reversed());
        return out;
    }

    private List<Comment> approvedOf(Item it) { return approved(c -> c.period.item == it); }

    private List<Period> won(Predicate<Period> test) {
        List<Period> out = new ArrayList<>();
        for (Period p : s.periods) if (p.status == 2 && test.test(p)) out.add(p);
        out.sort(Comparator.comparing((Period p) -> p.winAt).thenComparingInt(p -> p.id).reversed());
        return out;
    }

    private List<Period> sellingOf(Predicate<Item> test) {
        List<Period> out = new ArrayList<>();
        for (Item it : s.items) if (test.test(it)) out.add(s.selling(it));
        return out;
    }

    /** A user's purchases, one row per period (newest first), with status filter (-1 = all). */
    private List<JSONObject> buyRows(User u, int status) {
        Map<Period, JSONObject> rows = new LinkedHashMap<>();
        for (Order o : newest(s.orders, o -> o.user == u && (status < 0 || o.period.status == status))) {
            JSONObject row = rows.get(o.period);
            if (row != null) { put(row, "quantity", row.optInt("quantity") + o.quantity); continue; }
            Period p = o.period;
            User w = p.winner();
            JSONObject per = obj("id", p.id, "season", p.season, "status", p.status, "selled", p.selled,
                    "unsold", price(p.unsold()), "updated_at", p.updatedAt, "win_user", w == null ? NULL : obj("id", w.id,
                    "nickname", w.nickname, "phone", w.phone, "avatar", w.avatar), "win_number", p.winNumber,
                    "win_total", w == null ? 0 : s.quantity(w, p), "win_created_at", p.winAt);
            rows.put(p, obj("id", o.id, "user_id", u.id, "item_id", p.item.id, "period_id", p.id, "quantity", o.quantity,
                    "created_at", o.createdAt, "period", per,
                    "item", obj("id", p.item.id, "name", p.item.name, "cover", p.item.cover, "price", price(p.item.price))));
        }
        return new ArrayList<>(rows.values());
    }

    // ---- rows ----

    private static String price(long n) { return n + ".00"; }

    /** A JSON object from key, value pairs (null → JSON null). */
    static JSONObject obj(Object... kv) { return put(new JSONObject(), kv); }

    static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? NULL : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONObject publicUser(User u) {
        return obj("id", u.id, "phone", u.phone, "nickname", u.nickname, "avatar", u.avatar, "sex", u.sex, "email", u.email,
                "province_id", u.provinceId, "city_id", u.cityId);
    }

    private static JSONObject userJson(User u, String token) {
        return put(publicUser(u), "money", u.money, "credit", u.credit, "app_token", token, "address", address(u.address));
    }

    private static JSONObject address(Address a) {
        return obj("name", a.name, "phone", a.phone, "province_id", a.provinceId, "city_id", a.cityId,
                "county_id", a.countyId, "detail", a.detail);
    }

    private static JSONObject withUser(JSONObject o, User u) {
        return put(o, "user_id", u.id, "user_avatar", u.avatar, "user_nickname", u.nickname, "user_phone", u.phone,
                "user_province_id", u.provinceId, "user_city_id", u.cityId);
    }

    private JSONObject periodRow(Period p) {
        return obj("period_id", p.id, "period_season", p.season, "period_selled", p.selled,
                "period_unsold", price(p.unsold()), "item_id", p.item.id, "item_name", p.item.name,
                "item_cover", p.item.cover, "item_price", price(p.item.price), "item_type", p.item.type);
    }

    /** A drawn period with its winner and the reference draw (win, win-show, item-show last_win, win lists). */
    private JSONObject winInfo(Period p) {
        return put(withUser(periodRow(p), p.winner()), "period_status", p.status, "period_season", String.valueOf(p.season),
                "period_win_number", p.winNumber, "period_win_created_at", p.winAt, "period_win_order_id", p.winOrder.id,
                "order_created_at", p.winOrder.createdAt, "order_quantity", s.quantity(p.winner(), p),
                "period_reference_date", p.refDate, "period_reference_number", p.refNumber,
                "period_reference_which", p.refWhich, "period_express_status", p.expressNumber.isEmpty() ? 0 : 1,
                "express_type", p.expressType, "express_number", p.expressNumber);
    }

    private JSONObject purchaseRow(Order o) {
        return put(withUser(periodRow(o.period), o.user), "order_id", o.id, "order_quantity", o.quantity,
                "order_created_at", o.createdAt);
    }

    private JSONObject commentRow(Comment c) {
        Period p = c.period;
        return put(withUser(periodRow(p), c.user), "comment_id", c.id, "comment_images", new JSONArray(c.images),
                "comment_content", c.content, "comment_created_at", c.createdAt, "comment_status", c.status,
                "comment_error", c.error, "order_quantity", s.quantity(c.user, p), "period_win_number", p.winNumber,
                "period_win_created_at", p.winAt);
    }

    private static JSONObject creditRow(Credit c) {
        return obj("id", c.id, "change_type", c.type, "change_count", c.count, "total", c.total, "created_at", c.createdAt,
                "change_cause", c.cause);
    }

    private static JSONObject messageRow(Message m) {
        return obj("id", m.id, "title", m.title, "content", m.content, "created_at", m.createdAt, "status", m.status);
    }

    private static JSONObject article(Article a) {
        return obj("id", a.id, "title", a.title, "content", a.content);
    }
}

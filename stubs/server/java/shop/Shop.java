// Stand-in for the shop's backend (stubs/server): the in-memory shop, its seed and its rules.
package shop;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shop {
    /** A refusal: code -1 (reason in Chinese), -2 (login needed), -3 (shortfall), -4 (no address). */
    public static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int code;
        public Refused(int code, String why) { super(why); this.code = code; }
    }
    public static class Address {
        public String name = "", phone = "", detail = "";
        public int provinceId, cityId, countyId;
        public boolean complete() { return !name.isEmpty() && !phone.isEmpty() && !detail.isEmpty(); }
    }
    public static class User {
        public int id, provinceId, cityId;
        public String phone, password, nickname = "", avatar = "", sex = "", email = "", token = "";
        public long money, credit;
        public Address address = new Address();
    }
    public static class Item {
        public int id, type, price;
        public String name, cover, description;
        public List<String> images = new ArrayList<>();
    }
    public static class Period {
        public int id, season, selled, status, winNumber;
        public Item item;
        public String createdAt, updatedAt, winAt = "", refNumber = "", refDate = "", refWhich = "";
        public String address = "", expressType = "", expressNumber = "";
        public Order winOrder;
        final Set<Integer> held = new HashSet<>();
        public int unsold() { return item.price - selled; }
        public User winner() { return winOrder == null ? null : winOrder.user; }
    }
    public static class Order {
        public int id, quantity;
        public User user;
        public Period period;
        public String createdAt;
        public List<Integer> numbers = new ArrayList<>();
    }
    public static class CartLine { public int id, quantity; public User user; public Period period; }
    public static class Comment {
        public int id, status;
        public User user;
        public Period period;
        public String content = "", error = "", createdAt;
        public List<String> images = new ArrayList<>();
    }
    public static class Message { public int id, status; public User user; public String title, content, createdAt; }
    public static class Credit { public int id; public User user; public String type, cause, createdAt; public long count, total; }
    public static class Recharge { public int id, status; public User user; public long money; public String createdAt, updatedAt; }
    public static class Article { public int id, category; public String title, content; }
    public static class Advert { public int id, targetPoint; public String title, cover, targetType; }

    public final List<User> users = new ArrayList<>();
    public final List<Item> items = new ArrayList<>();
    public final List<Period> periods = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    public final List<CartLine> carts = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Credit> credits = new ArrayList<>();
    public final List<Recharge> recharges = new ArrayList<>();
    public final List<Article> articles = new ArrayList<>();
    public final List<Advert> adverts = new ArrayList<>();
    /** Last SMS code sent to each phone. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** Seconds between a period selling out and its draw; 0 draws at once. */
    public volatile int drawWait = 180;

    private final Map<String, User> tokens = new HashMap<>();
    private final Random random = new Random(20250301);
    private final ScheduledExecutorService drawer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "shop-draw");
        t.setDaemon(true);
        return t;
    });
    private int lastCartId;

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static String now() { return LocalDateTime.now().format(TIME); }

    // ---- seed ----

    public Shop(Path seedFile) throws IOException {
        try {
            load(new JSONObject(Files.readString(seedFile)));
        } catch (JSONException e) {
            throw new IOException("bad seed " + seedFile, e);
        }
    }

    private void load(JSONObject seed) throws JSONException {
        for (JSONObject o : rows(seed, "users")) {
            User u = new User();
            u.id = o.getInt("id");
            u.phone = o.getString("phone");
            u.password = o.getString("password");
            u.nickname = o.optString("nickname");
            u.avatar = o.optString("avatar");
            u.sex = o.optString("sex");
            u.email = o.optString("email");
            u.provinceId = o.optInt("province_id");
            u.cityId = o.optInt("city_id");
            u.money = o.optLong("money");
            JSONObject a = o.optJSONObject("address");
            if (a != null) setAddress(u, a.optString("name"), a.optString("phone"), a.optInt("province_id"),
                    a.optInt("city_id"), a.optInt("county_id"), a.optString("detail"));
            newToken(u);
            users.add(u);
        }
        for (JSONObject o : rows(seed, "items")) {
            Item it = new Item();
            it.id = o.getInt("id");
            it.type = o.getInt("type");
            it.name = o.getString("name");
            it.price = o.getInt("price");
            it.cover = o.getString("cover");
            it.description = o.getString("description");
            JSONArray im = o.getJSONArray("images");
            for (int i = 0; i < im.length(); i++) it.images.add(im.getString(i));
            items.add(it);
        }
        List<Period> waiting = new ArrayList<>();
        for (JSONObject o : rows(seed, "periods")) {
            Period p = new Period();
            p.id = o.getInt("id");
            p.item = item(o.getInt("item"));
            p.season = o.getInt("season");
            p.createdAt = p.updatedAt = o.getString("created_at");
            p.address = o.optString("address");
            JSONArray ex = o.optJSONArray("express");
            if (ex != null) { p.expressType = ex.getString(0); p.expressNumber = ex.getString(1); }
            periods.add(p);
            JSONObject draw = o.optJSONObject("draw");
            int winner = draw == null ? 0 : draw.getInt("winner");
            int forced = draw == null ? 0 : winNumber(draw.getString("ref"), p.item.price);
            if (forced > 0) p.held.add(forced); // kept for the seeded winner's first order
            JSONArray os = o.getJSONArray("orders");
            for (int i = 0; i < os.length(); i++) {
                JSONArray r = os.getJSONArray(i);
                User u = user(r.getInt(0));
                int q = r.getInt(1);
                addOrder(u, p, q, r.getString(2), u.id == winner ? forced : 0);
                if (u.id == winner) forced = 0;
                credit(u, "+", q, "购买商品", r.getString(2));
            }
            if (p.selled < p.item.price) continue;
            if (draw == null) waiting.add(p);
            else announce(p, draw.getString("ref"), draw.getString("date"), draw.getString("which"), draw.getString("at"));
        }
        for (JSONObject o : rows(seed, "comments")) {
            Comment c = new Comment();
            c.period = period(o.getInt("period"));
            c.user = c.period.winner();
            c.content = o.getString("content");
            c.createdAt = o.getString("created_at");
            JSONArray im = o.getJSONArray("images");
            for (int i = 0; i < im.length(); i++) c.images.add(im.getString(i));
            comments.add(c);
            review(c);
        }
        for (JSONObject o : rows(seed, "messages"))
            message(user(o.getInt("user")), o.getString("title"), o.getString("content"), o.getString("created_at")).status = o.optInt("status");
        for (JSONObject o : rows(seed, "credits"))
            credit(user(o.getInt("user")), o.getString("type"), o.getLong("count"), o.getString("cause"), o.getString("created_at"));
        for (JSONObject o : rows(seed, "recharges")) {
            Recharge r = new Recharge();
            r.user = user(o.getInt("user"));
            r.money = o.getLong("money");
            r.status = o.getInt("status");
            r.createdAt = r.updatedAt = o.getString("created_at");
            recharges.add(r);
        }
        for (JSONObject o : rows(seed, "articles")) {
            Article a = new Article();
            a.id = o.getInt("id");
            a.category = o.getInt("category");
            a.title = o.getString("title");
            a.content = o.getString("content");
            articles.add(a);
        }
        for (JSONObject o : rows(seed, "adverts")) {
            Advert a = new Advert();
            a.id = adverts.size() + 1;
            a.title = o.getString("title");
            a.cover = o.getString("cover");
            a.targetType = o.getString("target_type");
            a.targetPoint = o.getInt("target_point");
            adverts.add(a);
        }
        // The seed's history is numbered in time order, and credit totals run from zero.
        renumber(orders, o -> o.createdAt, (o, id) -> o.id = id);
        renumber(comments, c -> c.createdAt, (c, id) -> c.id = id);
        renumber(messages, m -> m.createdAt, (m, id) -> m.id = id);
        renumber(recharges, r -> r.createdAt, (r, id) -> r.id = id);
        renumber(credits, c -> c.createdAt, (c, id) -> c.id = id);
        for (User u : users) u.credit = 0;
        for (Credit c : credits) c.total = c.user.credit += c.type.equals("-") ? -c.count : c.count;
        for (Item it : items) if (selling(it) == null) openNext(it);
        for (Period p : waiting) awaitDraw(p);
    }

    private static List<JSONObject> rows(JSONObject seed, String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = seed.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static <T> void renumber(List<T> list, java.util.function.Function<T, String> time,
            java.util.function.ObjIntConsumer<T> setId) {
        list.sort(Comparator.comparing(time));
        for (int i = 0; i < list.size(); i++) setId.accept(list.get(i), i + 1);
    }

    public void close() { drawer.shutdownNow(); }

    // ---- lookups ----

    public User user(int id) { return find(users, u -> u.id == id); }
    public User byPhone(String phone) { return find(users, u -> u.phone.equals(phone)); }
    public synchronized User byToken(String token) { return token == null ? null : tokens.get(token); }
    public Item item(int id) { return find(items, i -> i.id == id); }
    public Period period(int id) { return find(periods, p -> p.id == id); }
    public Order order(int id) { return find(orders, o -> o.id == id); }
    public Comment comment(int id) { return find(comments, c -> c.id == id); }
    public Period selling(Item it) { return find(periods, p -> p.item == it && p.status == 0); }
    public Comment commentOf(Period p) { return find(comments, c -> c.period == p); }

    static <T> T find(List<T> list, java.util.function.Predicate<T> test) {
        for (T t : list) if (test.test(t)) return t;
        return null;
    }

    /** Shares a user holds in a period. */
    public int quantity(User u, Period p) {
        int n = 0;
        for (Order o : orders) if (o.user == u && o.period == p) n += o.quantity;
        return n;
    }

    // ---- users ----

    public synchronized String newToken(User u) {
        u.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(u.token, u);
        return u.token;
    }

    public synchronized User login(String phone, String password) {
        User u = byPhone(phone);
        if (u == null || !u.password.equals(password)) throw new Refused(-1, "手机号或密码错误");
        newToken(u);
        return u;
    }

    public synchronized User register(String phone, String nickname, String password) {
        User u = new User();
        u.id = users.size() + 1;
        u.phone = phone;
        u.nickname = nickname;
        u.password = password;
        users.add(u);
        newToken(u);
        message(u, "欢迎加入", "欢迎来到一元夺宝，祝您好运！", now());
        return u;
    }

    public String sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("SMS " + phone + " " + code);
        return code;
    }

    public void checkCode(String phone, String code) {
        if (code == null || code.isEmpty() || !code.equals(smsCodes.get(phone))) throw new Refused(-1, "验证码错误");
    }

    public static void checkPhone(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) throw new Refused(-1, "请输入正确的手机号");
    }

    public static void checkPassword(String password, String repeat) {
        if (password == null || password.length() < 6 || password.length() > 18) throw new Refused(-1, "密码长度为6到18位");
        if (!password.equals(repeat)) throw new Refused(-1, "两次输入的密码不一致");
    }

    public synchronized void setAddress(User u, String name, String phone, int province, int city, int county, String detail) {
        Address a = new Address();
        a.name = name.trim();
        a.phone = phone.trim();
        a.provinceId = province;
        a.cityId = city;
        a.countyId = county;
        a.detail = detail.trim();
        u.address = a;
    }

    // ---- cart and checkout ----

    public synchronized List<CartLine> cart(User u) {
        // A line whose period sold out meanwhile moves to the item's selling period.
        for (CartLine l : new ArrayList<>(carts)) {
            if (l.user != u || l.period.status == 0) continue;
            Period s = selling(l.period.item);
            CartLine other = find(carts, c -> c.user == u && c.period == s);
            if (other != null) { other.quantity = Math.min(other.quantity + l.quantity, s.unsold()); carts.remove(l); }
            else { l.period = s; l.quantity = Math.min(l.quantity, s.unsold()); }
        }
        List<CartLine> out = new ArrayList<>();
        for (CartLine l : carts) if (l.user == u) out.add(l);
        return out;
    }

    public synchronized CartLine addToCart(User u, Period p) {
        Period s = selling(p.item);
        CartLine l = find(cart(u), c -> c.period == s);
        if (l == null) {
            l = new CartLine();
            l.id = ++lastCartId;
            l.user = u;
            l.period = s;
            carts.add(l);
        } else if (l.quantity >= s.unsold()) {
            throw new Refused(-1, "本期只剩" + s.unsold() + "人次了");
        }
        l.quantity++;
        return l;
    }

    public synchronized void setQuantity(User u, int cartId, int quantity) {
        CartLine l = find(cart(u), c -> c.id == cartId);
        if (l == null) throw new Refused(-1, "购物车里没有这件商品");
        if (quantity < 1) throw new Refused(-1, "至少购买1人次");
        if (quantity > l.period.unsold()) throw new Refused(-1, "本期最多还能购买" + l.period.unsold() + "人次");
        l.quantity = quantity;
    }

    public synchronized void removeFromCart(User u, int cartId) {
        CartLine l = find(cart(u), c -> c.id == cartId);
        if (l == null) throw new Refused(-1, "购物车里没有这件商品");
        carts.remove(l);
    }

    /** Settles the user's cart: every line becomes an order; returns the orders. */
    public synchronized List<Order> checkout(User u) {
        List<CartLine> lines = cart(u);
        if (lines.isEmpty()) throw new Refused(-1, "购物车是空的");
        if (!u.address.complete()) throw new Refused(-4, "请先完善收货地址");
        long total = 0;
        for (CartLine l : lines) {
            if (l.quantity > l.period.unsold())
                throw new Refused(-1, "第" + l.period.season + "期 " + l.period.item.name + " 只剩" + l.period.unsold() + "人次");
            total += l.quantity;
        }
        if (u.money < total) throw new Refused(-3, String.valueOf(total - u.money));
        String t = now();
        List<Order> made = new ArrayList<>();
        u.money -= total;
        credit(u, "+", total, "购买商品", t);
        carts.removeAll(lines);
        for (CartLine l : lines) {
            made.add(addOrder(u, l.period, l.quantity, t, 0));
            if (l.period.unsold() == 0) soldOut(l.period);
        }
        return made;
    }

    /** An order takes quantity numbers of 1..price nobody holds yet, at random (plus forced, a reserved one, if > 0). */
    private Order addOrder(User u, Period p, int quantity, String time, int forced) {
        Order o = new Order();
        o.id = orders.size() + 1;
        o.user = u;
        o.period = p;
        o.quantity = quantity;
        o.createdAt = time;
        if (forced > 0) o.numbers.add(forced);
        List<Integer> free = new ArrayList<>();
        for (int n = 1; n <= p.item.price; n++) if (!p.held.contains(n)) free.add(n);
        Collections.shuffle(free, random);
        o.numbers.addAll(free.subList(0, quantity - o.numbers.size()));
        Collections.sort(o.numbers);
        p.held.addAll(o.numbers);
        p.selled += quantity;
        p.updatedAt = time;
        orders.add(o);
        return o;
    }

    // ---- periods and the draw ----

    public synchronized Period openNext(Item it) {
        Period p = new Period();
        p.id = periods.size() + 1;
        p.item = it;
        for (Period q : periods) if (q.item == it) p.season = Math.max(p.season, q.season);
        p.season++;
        p.createdAt = p.updatedAt = now();
        periods.add(p);
        return p;
    }

    private void soldOut(Period p) {
        openNext(p.item);
        awaitDraw(p);
    }

    private void awaitDraw(Period p) {
        p.status = 1;
        int wait = drawWait;
        if (wait <= 0) draw(p);
        else drawer.schedule(() -> draw(p), wait, TimeUnit.SECONDS);
    }

    /** Stands in for the reference lottery: a 5-digit number with its date and draw index, then the winner. */
    public synchronized void draw(Period p) {
        if (p.status != 1) return;
        LocalDateTime t = LocalDateTime.now();
        String ref = String.valueOf(10000 + random.nextInt(90000));
        announce(p, ref, t.toLocalDate().toString(), String.format("%03d", (t.getHour() * 60 + t.getMinute()) / 10 + 1), t.format(TIME));
    }

    public static int winNumber(String ref, int price) {
        return (int) (Long.parseLong("8" + ref + ref) % price) + 1;
    }

    private void announce(Period p, String ref, String date, String which, String at) {
        p.refNumber = ref;
        p.refDate = date;
        p.refWhich = which;
        p.winNumber = winNumber(ref, p.item.price);
        p.winOrder = find(orders, o -> o.period == p && o.numbers.contains(p.winNumber));
        p.winAt = p.updatedAt = at;
        p.status = 2;
        message(p.winner(), "恭喜您获得商品", "您参与的第" + p.season + "期 " + p.item.name + " 已揭晓，幸运号码"
                + (80000000 + p.winNumber) + "。请在中奖记录中确认收货地址。", at);
    }

    /** The winner confirms the shipping address; the shop desk ships at once. */
    public synchronized void winAddress(User u, Period p, String address) {
        if (p == null || p.status != 2 || p.winner() != u) throw new Refused(-1, "这不是您的中奖记录");
        if (!p.expressNumber.isEmpty()) throw new Refused(-1, "商品已发货，不能修改地址");
        if (address == null || address.isBlank()) {
            if (!u.address.complete()) throw new Refused(-1, "请填写收货地址");
            address = u.address.name + " " + u.address.phone + " " + u.address.detail;
        }
        p.address = address.trim();
        p.expressType = "顺丰速运";
        p.expressNumber = String.format("SF%010d", random.nextInt(1000000000));
        message(u, "商品已发货", "您获得的第" + p.season + "期 " + p.item.name + " 已发货，" + p.expressType + " 单号" + p.expressNumber + "。", now());
    }

    // ---- comments ----

    /** Posts (commentId 0, for periodId) or edits a rejected comment; reviewed at once. */
    public synchronized Comment postComment(User u, int commentId, int periodId, String content, List<String> images) {
        Comment c;
        if (commentId > 0) {
            c = comment(commentId);
            if (c == null || c.user != u) throw new Refused(-1, "晒单不存在");
        } else {
            Period p = period(periodId);
            if (p == null || p.status != 2 || p.winner() != u) throw new Refused(-1, "只有本期的获得者才能晒单");
            c = commentOf(p);
            if (c == null) {
                c = new Comment();
                c.id = comments.size() + 1;
                c.user = u;
                c.period = p;
                comments.add(c);
            }
        }
        if (c.status == 2) throw new Refused(-1, "晒单已通过审核，不能修改");
        c.content = content == null ? "" : content.trim();
        if (!images.isEmpty()) c.images = new ArrayList<>(images);
        c.createdAt = now();
        review(c);
        return c;
    }

    /** The plain review rule: at least 10 characters and at least one image. */
    private void review(Comment c) {
        c.error = c.content.codePointCount(0, c.content.length()) < 10 ? "晒单内容不能少于10个字"
                : c.images.isEmpty() ? "请至少上传一张图片" : "";
        c.status = c.error.isEmpty() ? 2 : 1;
        String what = "第" + c.period.season + "期 " + c.period.item.name + " 的晒单";
        if (c.status == 2) message(c.user, "晒单审核通过", "您的" + what + "已通过审核。", c.createdAt);
        else message(c.user, "晒单未通过审核", "您的" + what + "未通过审核：" + c.error + "。请修改后重新提交。", c.createdAt);
    }

    // ---- messages, credits, money ----

    public synchronized Message message(User u, String title, String content, String time) {
        Message m = new Message();
        m.id = messages.size() + 1;
        m.user = u;
        m.title = title;
        m.content = content;
        m.createdAt = time;
        messages.add(m);
        return m;
    }

    private void credit(User u, String type, long count, String cause, String time) {
        Credit c = new Credit();
        c.id = credits.size() + 1;
        c.user = u;
        c.type = type;
        c.count = count;
        c.cause = cause;
        c.createdAt = time;
        c.total = u.credit += type.equals("-") ? -count : count;
        credits.add(c);
    }

    /** Turns number coins into money at 100 credits a coin. */
    public synchronized void exchange(User u, int number) {
        if (number < 1) throw new Refused(-1, "请输入兑换数量");
        if (u.credit < number * 100L) throw new Refused(-1, "积分不足");
        credit(u, "-", number * 100L, "兑换余额", now());
        u.money += number;
    }

    public synchronized Recharge recharge(User u, long money) {
        if (money < 1) throw new Refused(-1, "充值金额至少1元");
        Recharge r = new Recharge();
        r.id = recharges.size() + 1;
        r.user = u;
        r.money = money;
        r.createdAt = r.updatedAt = now();
        recharges.add(r);
        return r;
    }

    /** The payment provider's notice: the recharge is paid. */
    public synchronized Recharge paid(int id) {
        Recharge r = find(recharges, x -> x.id == id);
        if (r == null) throw new Refused(-1, "充值记录不存在");
        if (r.status == 1) throw new Refused(-1, "该充值已到账");
        r.status = 1;
        r.updatedAt = now();
        r.user.money += r.money;
        message(r.user, "充值成功", "您充值的" + r.money + "元已到账，当前余额" + r.user.money + "元。", r.updatedAt);
        return r;
    }
}

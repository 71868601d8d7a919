/*
 * Stand-in for the game's server: its state and rules. Every reply is computed from the request
 * and the state held here in memory (seeded from seed.json): users, sessions, verification codes,
 * WeChat tokens, results, achievements, shares, linked contacts, messages, feedback and files.
 */
package com.stub.server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {
    /** A file part of a multipart request. */
    static final class Upload {
        final String fileName;
        final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    private static final class User {
        int id, score, shares, challengeNum, fastest;
        String phone = "", password = "", nickname = "", avatar, openid;
        final Set<String> addresses = new LinkedHashSet<String>();
        boolean linked;
        final Set<Integer> achievements = new LinkedHashSet<Integer>();
        /** One entry a share: "channel:result:id", "channel:achievement:id" or "channel:invite". */
        final List<String> shareLog = new ArrayList<String>();
    }

    private static final class Result {
        int id, uid, topic, speed, star, peak;
        String voiceData, voiceFile;
    }

    private static final String DATE = "yyyy-MM-dd HH:mm:ss";
    /** The paths that need a signed-in caller (uid and sid of a session this server issued). */
    private static final Set<String> SESSION_PATHS = new LinkedHashSet<String>(java.util.Arrays.asList(
            "/user/info", "/challenge/list", "/challenge/topicList", "/challenge/submit", "/ranking/fastestSpeed",
            "/ranking/challenge", "/ranking/score", "/ranking/friend", "/user/associatedAddress",
            "/user/obtainedAchievement", "/user/notObtainedAchievement", "/user/friendDetail", "/challenge/share",
            "/message/list", "/message/unread", "/user/score", "/user/feedback", "/user/changeNickname",
            "/user/changeAvatar"));
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Object> seed;
    private final List<Map<String, Object>> challenges = new ArrayList<Map<String, Object>>();
    private final Map<Integer, Map<String, Object>> topics = new LinkedHashMap<Integer, Map<String, Object>>();
    private final List<Map<String, Object>> achievements = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final List<Result> results = new ArrayList<Result>();
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Set<String> usedWxCodes = new LinkedHashSet<String>();
    private final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    String baseUrl = "";
    private int nextUserId = 1, nextResultId = 1;

    @SuppressWarnings("unchecked")
    Store(Map<String, Object> seed) {
        this.seed = seed;
        long now = System.currentTimeMillis();
        for (Object o : Json.list(seed, "challenges")) {
            Map<String, Object> c = (Map<String, Object>) o;
            challenges.add(c);
            if (!Json.str(c, "photo_rgb").isEmpty())
                files.put("challenge-" + Json.num(c, "id") + ".png", Media.png(Json.str(c, "photo_rgb"), 96));
            for (Object t : Json.list(c, "topics")) {
                Map<String, Object> topic = (Map<String, Object>) t;
                topic.put("parent_id", Json.num(c, "id"));
                topic.put("offline", Json.num(c, "offline"));
                topics.put((int) Json.num(topic, "id"), topic);
                if (Boolean.TRUE.equals(topic.get("expert")))
                    files.put("expert-" + Json.num(topic, "id") + ".wav", Media.wav(523, 1.5));
            }
        }
        for (Object o : Json.list(seed, "achievements")) {
            Map<String, Object> a = (Map<String, Object>) o;
            achievements.add(a);
            files.put("achievement-" + Json.num(a, "id") + ".png", Media.png(Json.str(a, "icon_rgb"), 96));
        }
        SimpleDateFormat f = new SimpleDateFormat(DATE);
        for (Object o : Json.list(seed, "messages")) {
            Map<String, Object> m = new LinkedHashMap<String, Object>((Map<String, Object>) o);
            m.put("created_at", f.format(new Date(now - Json.num(m, "hours_ago") * 3600000L)));
            messages.add(m);
        }
        Collections.sort(messages, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(Json.num(b, "id"), Json.num(a, "id"));
            }
        });
        for (Map.Entry<String, Object> page : Json.map(seed, "pages").entrySet())
            files.put(page.getKey(), String.valueOf(page.getValue()).getBytes(Media.UTF8));
        Map<String, Object> version = Json.map(seed, "version");
        files.put(Json.str(version, "file"), Media.shipped(Json.str(version, "file")));
        List<Object> seedUsers = Json.list(seed, "users");
        for (Object o : seedUsers) {
            Map<String, Object> s = (Map<String, Object>) o;
            User u = newUser(normalize(Json.str(s, "phone")), Json.str(s, "nickname"));
            u.password = Json.str(s, "password");
        }
        // Contacts and results are replayed through the same rules as requests, once every seed
        // user exists, so that friends, unlocks, scores and achievements agree with each other.
        for (Object o : seedUsers) {
            Map<String, Object> s = (Map<String, Object>) o;
            User u = userByPhone(normalize(Json.str(s, "phone")));
            if (!Json.list(s, "contacts").isEmpty()) {
                StringBuilder b = new StringBuilder();
                for (Object p : Json.list(s, "contacts")) b.append(p).append(',');
                link(u, b.toString());
                grant(u, "contacts");
            }
            for (Object r : Json.list(s, "results")) {
                List<Object> pair = (List<Object>) r;
                int speed = ((Number) pair.get(1)).intValue();
                record(u, ((Number) pair.get(0)).intValue(), speed, speed + 25, "", "");
                grant(u, "speed", "challenges");
            }
        }
    }

    // ---- entry points -------------------------------------------------------------------------

    /** Answers one form request; req is the parsed "json" parameter, uploads the file parts. */
    Map<String, Object> handle(String path, Map<String, Object> req, Map<String, Upload> uploads) {
        if (path.equals("/user/verifycode")) return verifyCode(req);
        if (path.equals("/user/signup")) return signup(req, uploads.get("avatar"));
        if (path.equals("/user/signin")) return signin(req);
        if (path.equals("/user/findPassword")) return findPassword(req);
        if (path.equals("/user/oauth")) return oauth(req);
        if (path.equals("/version/checkversion")) return checkVersion(req);
        if (!SESSION_PATHS.contains(path)) return null;
        User u = users.get((int) Json.num(req, "uid"));
        Integer owner = sessions.get(Json.str(req, "sid"));
        if (u == null || owner == null || owner != u.id) return fail(2, "请重新登录");
        if (path.equals("/user/info")) return ok("user", userJson(u, rank(u, "score")));
        if (path.equals("/challenge/list")) return challengeList(u);
        if (path.equals("/challenge/topicList")) return topicList(u, req);
        if (path.equals("/challenge/submit")) return submit(u, req);
        if (path.equals("/ranking/fastestSpeed")) return ranking(u, req, "speed");
        if (path.equals("/ranking/challenge")) return ranking(u, req, "challenge");
        if (path.equals("/ranking/score")) return ranking(u, req, "score");
        if (path.equals("/ranking/friend")) return friendRanking(u, req);
        if (path.equals("/user/associatedAddress")) return associate(u, req);
        if (path.equals("/user/obtainedAchievement")) return ok("achievement_list", achievementList(u, true));
        if (path.equals("/user/notObtainedAchievement")) return ok("achievement_list", achievementList(u, false));
        if (path.equals("/user/friendDetail")) return friendDetail(req);
        if (path.equals("/challenge/share")) return share(u, req);
        if (path.equals("/message/list")) return messageList(req);
        if (path.equals("/message/unread")) return unread(req);
        if (path.equals("/user/score")) return ok("usable_score", u.score, "totle_score", u.score,
                "describe", Json.str(seed, "score_describe"));
        if (path.equals("/user/feedback")) return feedback(u, req);
        if (path.equals("/user/changeNickname")) return changeNickname(u, req);
        return changeAvatar(u, uploads.get("avatar"));
    }

    /** WeChat's token exchange: accepts each code of the client stand-in's format once. */
    Map<String, Object> accessToken(Map<String, String> query) {
        // WeChat's real exchange also needs the app's secret and checks the appid and secret
        // against the registered app, but this stub reads no secret and checks only that some
        // appid is present.
        String code = query.containsKey("code") ? query.get("code") : "";
        String tag = wxTag(code);
        // Real WeChat accepts any code its authorization page issued, once and only for a short
        // time, but this stub accepts only codes shaped "wxcode-" + tag + "-" + uuid and never
        // lets an unused one lapse; it refuses only reuse.
        if (tag == null || usedWxCodes.contains(code) || query.get("appid") == null
                || !"authorization_code".equals(query.get("grant_type")))
            return Json.obj("errcode", 40029, "errmsg", "invalid code");
        usedWxCodes.add(code);
        // The reply says expires_in 7200, as WeChat's does, but nothing here ever drops a token
        // from the map, so oauth keeps accepting it after that time; WeChat does not.
        String token = "wxtoken-" + UUID.randomUUID();
        tokens.put(token, "openid-" + tag);
        // WeChat gives a unionid only to apps tied to an open-platform account and lets the
        // refresh token renew an access token, but this stub always gives a unionid and keeps no
        // record of the refresh token, so a request to WeChat's refresh path falls through handle
        // and gets a 404.
        return Json.obj("access_token", token, "expires_in", 7200, "refresh_token", "wxrefresh-" + UUID.randomUUID(),
                "openid", "openid-" + tag, "scope", "snsapi_userinfo", "unionid", "unionid-" + tag);
    }

    /** The shares a phone's user reported, oldest first; for tests. */
    List<String> sharesOf(String phone) {
        User u = userByPhone(normalize(phone));
        return u == null ? new ArrayList<String>() : new ArrayList<String>(u.shareLog);
    }

    /** The code last sent to a phone for a verification type, or null; for tests and the log. */
    String verifyCodeOf(String phone, long type) {
        return codes.get(normalize(phone) + "#" + type);
    }

    // ---- accounts -----------------------------------------------------------------------------

    private Map<String, Object> verifyCode(Map<String, Object> req) {
        String phone = normalize(Json.str(req, "mobile_phone"));
        long type = Json.num(req, "verifycode_type");
        if (phone.length() != 11) return fail(1, "请输入正确的手机号");
        boolean registered = userByPhone(phone) != null;
        if (type == 1 && !registered) return fail(1, "该手机号尚未注册");
        if (type != 1 && registered) return fail(1, "该手机号已注册");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone + "#" + type, code);
        System.out.println("[verifycode] phone=" + phone + " type=" + type + " code=" + code);
        return ok();
    }

    private boolean useCode(String phone, long type, String code) {
        String key = phone + "#" + type;
        if (code.isEmpty() || !code.equals(codes.get(key))) return false;
        codes.remove(key);
        return true;
    }

    private Map<String, Object> signup(Map<String, Object> req, Upload avatar) {
        String phone = normalize(Json.str(req, "mobile_phone"));
        String nickname = Json.str(req, "nickname").trim();
        String password = Json.str(req, "password");
        if (phone.length() != 11) return fail(1, "请输入正确的手机号");
        if (userByPhone(phone) != null) return fail(1, "该手机号已注册");
        if (nickname.isEmpty()) return fail(1, "请输入昵称");
        if (password.length() < 6) return fail(1, "至少输入6位密码");
        if (!useCode(phone, 0, Json.str(req, "verifycode"))) return fail(1, "验证码错误");
        User u = newUser(phone, nickname);
        u.password = password;
        if (avatar != null) u.avatar = storeUpload(u, avatar);
        return sessionReply(u);
    }

    private Map<String, Object> signin(Map<String, Object> req) {
        User u = userByPhone(normalize(Json.str(req, "mobile_phone")));
        if (u == null) return fail(1, "该手机号尚未注册");
        if (!u.password.equals(Json.str(req, "password"))) return fail(1, "密码错误");
        return sessionReply(u);
    }

    private Map<String, Object> findPassword(Map<String, Object> req) {
        String phone = normalize(Json.str(req, "mobile_phone"));
        User u = userByPhone(phone);
        if (u == null) return fail(1, "该手机号尚未注册");
        if (Json.str(req, "password").length() < 6) return fail(1, "至少输入6位密码");
        if (!useCode(phone, 1, Json.str(req, "verifycode"))) return fail(1, "验证码错误");
        u.password = Json.str(req, "password");
        return ok();
    }

    private Map<String, Object> oauth(Map<String, Object> req) {
        Map<String, Object> account = Json.map(req, "account");
        String openid = tokens.get(Json.str(account, "auth_token"));
        if (openid == null || !openid.equals(Json.str(account, "user_id"))) return fail(1, "授权已失效，请重新授权");
        User u = null;
        for (User x : users.values()) if (openid.equals(x.openid)) u = x;
        if (u == null) {
            u = newUser("", "微信用户" + openid.substring("openid-".length()));
            u.openid = openid;
        }
        return sessionReply(u);
    }

    private Map<String, Object> sessionReply(User u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.id);
        return ok("sid", sid, "level", Json.map(seed, "level"), "tips", Json.list(seed, "tips"),
                "user", userJson(u, rank(u, "score")));
    }

    private Map<String, Object> changeNickname(User u, Map<String, Object> req) {
        String name = Json.str(req, "nickname").trim();
        if (name.isEmpty()) return fail(1, "请输入昵称");
        u.nickname = name;
        return ok();
    }

    private Map<String, Object> changeAvatar(User u, Upload avatar) {
        if (avatar == null || avatar.bytes.length == 0) return fail(1, "请选择头像");
        u.avatar = storeUpload(u, avatar);
        return ok("avatar", photo(u.avatar));
    }

    private Map<String, Object> feedback(User u, Map<String, Object> req) {
        String content = Json.str(req, "content").trim();
        if (content.isEmpty()) return fail(1, "请输入反馈内容");
        feedback.add(Json.obj("uid", u.id, "content", content, "created_at", new SimpleDateFormat(DATE).format(new Date())));
        System.out.println("[feedback] uid=" + u.id + " " + content);
        return ok();
    }

    List<String> feedbackOf(int uid) {
        List<String> list = new ArrayList<String>();
        for (Map<String, Object> f : feedback) if (Json.num(f, "uid") == uid) list.add(Json.str(f, "content"));
        return list;
    }

    private Map<String, Object> checkVersion(Map<String, Object> req) {
        Map<String, Object> v = Json.map(seed, "version");
        boolean newer = compareVersions(Json.str(v, "name"), Json.str(req, "clientversion")) > 0;
        return ok("url", newer ? baseUrl + "/files/" + Json.str(v, "file") : "");
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            int p = k < x.length ? digits(x[k]) : 0, q = k < y.length ? digits(y[k]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static int digits(String s) {
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d.length() > 9 ? d.substring(0, 9) : d);
    }

    // ---- challenges ---------------------------------------------------------------------------

    private Map<String, Object> challengeList(User u) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> c : challenges) {
            int done = 0;
            List<Object> ts = Json.list(c, "topics");
            for (Object t : ts) if (best(u.id, (int) Json.num(castMap(t), "id")) != null) done++;
            String file = "challenge-" + Json.num(c, "id") + ".png";
            list.add(Json.obj("id", c.get("id"), "title", c.get("title"), "sn", Json.str(c, "sn"),
                    "isNew", Json.num(c, "isNew"), "isHot", Json.num(c, "isHot"),
                    "photo", files.containsKey(file) ? photo(file) : photo(null),
                    "challenge_num", done, "offline", Json.num(c, "offline"), "total", ts.size()));
        }
        return ok("challenge_list", list);
    }

    private Map<String, Object> topicList(User u, Map<String, Object> req) {
        for (Map<String, Object> c : challenges) {
            if (Json.num(c, "id") != Json.num(req, "challenge")) continue;
            List<Object> list = new ArrayList<Object>();
            for (Object t : Json.list(c, "topics")) list.add(topicJson(u, (int) Json.num(castMap(t), "id")));
            return ok("topic_list", list);
        }
        return fail(1, "没有这个挑战");
    }

    private Map<String, Object> topicJson(User u, int topicId) {
        Map<String, Object> t = topics.get(topicId);
        Result best = best(u.id, topicId);
        String expert = Boolean.TRUE.equals(t.get("expert")) ? baseUrl + "/files/expert-" + topicId + ".wav" : "";
        return Json.obj("id", topicId, "title", t.get("title"), "content", t.get("content"),
                "claim", Json.num(t, "claim"), "challenge_time", Json.num(t, "challenge_time"),
                "expert", expert, "voice_from", Json.str(t, "voice_from"),
                "parent_id", Json.num(t, "parent_id"), "offline", Json.num(t, "offline"),
                "is_unlock", unlocked(u, topicId) ? 1 : 0, "is_challenge", best != null ? 1 : 0,
                "star_level", best != null ? best.star : 0, "average_speed", best != null ? best.speed : 0,
                "result", best != null ? beatText(u.id, topicId, best.speed) : "",
                "friends_ranking", best != null && u.linked ? friendRank(u, topicId) : 0);
    }

    /** The first topic of a challenge is open; a submit on topic i opens topic i+1. */
    private boolean unlocked(User u, int topicId) {
        for (Map<String, Object> c : challenges) {
            List<Object> ts = Json.list(c, "topics");
            for (int k = 0; k < ts.size(); k++) {
                if (Json.num(castMap(ts.get(k)), "id") != topicId) continue;
                return k == 0 || best(u.id, (int) Json.num(castMap(ts.get(k - 1)), "id")) != null;
            }
        }
        return false;
    }

    private Map<String, Object> submit(User u, Map<String, Object> req) {
        int topicId = (int) Json.num(req, "topic");
        if (!topics.containsKey(topicId)) return fail(1, "没有这个题目");
        if (!unlocked(u, topicId)) return fail(1, "该题目尚未解锁");
        int speed = (int) Json.num(req, "average_velocity");
        if (speed < 0) return fail(1, "语速无效");
        Result r = record(u, topicId, speed, (int) Json.num(req, "max_peak"), Json.str(req, "voice_data"), Json.str(req, "voice_file"));
        List<Object> granted = grant(u, "speed", "challenges");
        Map<String, Object> topic = topicJson(u, topicId);
        return ok("topic", topic, "result", topic.get("result"), "friends_ranking", topic.get("friends_ranking"),
                "achievement", granted, "score", points(r), "voice", r.voiceFile, "challenge_result_id", r.id);
    }

    /** Stores a result and updates the user's figures; a result of star level 0 does not count. */
    private Result record(User u, int topicId, int speed, int peak, String voiceData, String voiceFile) {
        Result r = new Result();
        r.id = nextResultId++;
        r.uid = u.id;
        r.topic = topicId;
        r.speed = speed;
        r.peak = peak;
        r.voiceData = voiceData;
        r.voiceFile = voiceFile;
        r.star = starLevel(Json.num(topics.get(topicId), "claim"), speed);
        results.add(r);
        if (r.star > 0) u.challengeNum++;
        u.fastest = Math.max(u.fastest, speed);
        u.score += points(r);
        return r;
    }

    /** Star bands as the app draws them: claim times the seed's level factors. */
    private int starLevel(long claim, int speed) {
        Map<String, Object> level = Json.map(seed, "level");
        String[] keys = {"level_three", "level_two", "level_one"};
        for (int k = 0; k < keys.length; k++)
            if (speed >= claim * ((Number) level.get(keys[k])).doubleValue()) return 3 - k;
        return 0;
    }

    private static int points(Result r) {
        return r.star == 0 ? 0 : r.star * 10 + r.speed / 20;
    }

    private Result best(int uid, int topicId) {
        Result best = null;
        for (Result r : results)
            if (r.uid == uid && r.topic == topicId && (best == null || r.speed > best.speed)) best = r;
        return best;
    }

    private String beatText(int uid, int topicId, int speed) {
        int others = 0, beaten = 0;
        for (User x : users.values()) {
            Result b = x.id == uid ? null : best(x.id, topicId);
            if (b == null) continue;
            others++;
            if (b.speed < speed) beaten++;
        }
        return "击败了全国" + (others == 0 ? 100 : beaten * 100 / others) + "%的用户";
    }

    // ---- friends and rankings -----------------------------------------------------------------

    private List<User> friends(User u) {
        List<User> list = new ArrayList<User>();
        for (User x : users.values()) if (x.id != u.id && !x.phone.isEmpty() && u.addresses.contains(x.phone)) list.add(x);
        return list;
    }

    /** Rows of the caller and friends with a result on the topic, fastest first. */
    private List<User> friendRows(User u, final int topicId) {
        List<User> rows = new ArrayList<User>();
        if (best(u.id, topicId) != null) rows.add(u);
        for (User f : friends(u)) if (best(f.id, topicId) != null) rows.add(f);
        Collections.sort(rows, new Comparator<User>() {
            public int compare(User a, User b) {
                int c = Integer.compare(best(b.id, topicId).speed, best(a.id, topicId).speed);
                return c != 0 ? c : Integer.compare(a.id, b.id);
            }
        });
        return rows;
    }

    private int friendRank(User u, int topicId) {
        return friendRows(u, topicId).indexOf(u) + 1;
    }

    private Map<String, Object> associate(User u, Map<String, Object> req) {
        int before = u.addresses.size();
        if (!link(u, Json.str(req, "address")) && before == 0) return fail(1, "没有找到联系人号码");
        return ok("achievement", grant(u, "contacts"));
    }

    private boolean link(User u, String address) {
        boolean any = false;
        for (String p : address.split(",")) {
            String n = normalize(p);
            if (n.length() == 11) {
                u.addresses.add(n);
                any = true;
            }
        }
        u.linked = !u.addresses.isEmpty();
        return any;
    }

    private int metric(User u, String kind) {
        return kind.equals("speed") ? u.fastest : kind.equals("challenge") ? u.challengeNum : u.score;
    }

    private List<User> sorted(final String kind) {
        List<User> list = new ArrayList<User>(users.values());
        Collections.sort(list, new Comparator<User>() {
            public int compare(User a, User b) {
                int c = Integer.compare(metric(b, kind), metric(a, kind));
                return c != 0 ? c : Integer.compare(a.id, b.id);
            }
        });
        return list;
    }

    private int rank(User u, String kind) {
        return sorted(kind).indexOf(u) + 1;
    }

    /** Page by_no of count rows; on page 1 the caller's own row comes first, before the rows. */
    private Map<String, Object> ranking(User u, Map<String, Object> req, String kind) {
        List<User> all = sorted(kind);
        List<Object> rows = new ArrayList<Object>();
        int[] page = page(req, all.size());
        if (page[2] == 1) rows.add(userJson(u, all.indexOf(u) + 1));
        for (int k = page[0]; k < page[1]; k++) rows.add(userJson(all.get(k), k + 1));
        return rankingReply(rows, all.size(), page);
    }

    private Map<String, Object> friendRanking(User u, Map<String, Object> req) {
        int topicId = (int) Json.num(req, "topic");
        if (!topics.containsKey(topicId)) return fail(1, "没有这个题目");
        List<User> all = friendRows(u, topicId);
        int[] page = page(req, all.size());
        List<Object> rows = new ArrayList<Object>();
        for (int k = page[0]; k < page[1]; k++) {
            Map<String, Object> row = userJson(all.get(k), k + 1);
            row.put("fastest_speed", best(all.get(k).id, topicId).speed);
            rows.add(row);
        }
        Map<String, Object> reply = rankingReply(rows, all.size(), page);
        reply.put("topic", topicJson(u, topicId));
        return reply;
    }

    /** {from, to, by_no, more} of a page over total rows. */
    private static int[] page(Map<String, Object> req, int total) {
        int byNo = (int) Math.max(1, Json.num(req, "by_no"));
        int count = (int) Json.num(req, "count");
        if (count <= 0) count = 10;
        int from = Math.min(total, (byNo - 1) * count), to = Math.min(total, from + count);
        return new int[] {from, to, byNo, to < total ? 1 : 0};
    }

    private Map<String, Object> rankingReply(List<Object> rows, int total, int[] page) {
        return ok("user", rows, "total", total, "more", page[3], "count", rows.size(),
                "update_ranking", "更新于 " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
    }

    private Map<String, Object> friendDetail(Map<String, Object> req) {
        User f = users.get((int) Json.num(req, "friend"));
        if (f == null) return fail(1, "用户不存在");
        return ok("user", userJson(f, rank(f, "score")), "achievement_list", achievementList(f, true));
    }

    // ---- achievements, shares, messages -------------------------------------------------------

    /** Grants every achievement of the given rule kinds the user now meets, each once. */
    private List<Object> grant(User u, String... kinds) {
        List<Object> granted = new ArrayList<Object>();
        for (Map<String, Object> a : achievements) {
            int id = (int) Json.num(a, "id");
            String rule = Json.str(a, "rule");
            long value = Json.num(a, "value");
            if (u.achievements.contains(id) || !java.util.Arrays.asList(kinds).contains(rule)) continue;
            boolean met = rule.equals("speed") ? u.fastest >= value
                    : rule.equals("challenges") ? u.challengeNum >= value
                    : rule.equals("share") ? u.shares >= value
                    : rule.equals("contacts") && u.linked;
            if (!met) continue;
            u.achievements.add(id);
            u.score += (int) Json.num(a, "score");
            granted.add(achievementJson(a));
        }
        return granted;
    }

    private List<Object> achievementList(User u, boolean obtained) {
        List<Object> list = new ArrayList<Object>();
        if (obtained) {
            for (int id : u.achievements) for (Map<String, Object> a : achievements) if (Json.num(a, "id") == id) list.add(achievementJson(a));
        } else {
            for (Map<String, Object> a : achievements) if (!u.achievements.contains((int) Json.num(a, "id"))) list.add(achievementJson(a));
        }
        return list;
    }

    private Map<String, Object> achievementJson(Map<String, Object> a) {
        return Json.obj("id", Json.num(a, "id"), "title", a.get("title"), "describe", a.get("describe"),
                "score", Json.num(a, "score"), "access", Json.str(a, "access"),
                "icon", photo("achievement-" + Json.num(a, "id") + ".png"));
    }

    private Map<String, Object> share(User u, Map<String, Object> req) {
        long type = Json.num(req, "share_type");
        if (type < 0 || type > 2) return fail(1, "不支持的分享渠道");
        // A result share names one of the caller's results under "topic" (the results screen
        // sends its challenge_result_id there), an achievement share one the caller holds; an
        // invite names neither.
        int result = (int) Json.num(req, "topic"), achievement = (int) Json.num(req, "achievement");
        if (result != 0 && !ownResult(u, result)) return fail(1, "没有这个挑战结果");
        if (achievement != 0 && !u.achievements.contains(achievement)) return fail(1, "尚未获得该成就");
        u.shares++;
        u.shareLog.add(type + (result != 0 ? ":result:" + result : achievement != 0 ? ":achievement:" + achievement : ":invite"));
        return ok("achievement_list", grant(u, "share"));
    }

    private boolean ownResult(User u, int resultId) {
        for (Result r : results) if (r.id == resultId) return r.uid == u.id;
        return false;
    }

    private Map<String, Object> messageList(Map<String, Object> req) {
        int[] page = page(req, messages.size());
        List<Object> rows = new ArrayList<Object>();
        for (int k = page[0]; k < page[1]; k++) {
            Map<String, Object> m = messages.get(k);
            String url = Json.str(m, "url");
            rows.add(Json.obj("id", Json.num(m, "id"), "type", Json.num(m, "type"), "content", m.get("content"),
                    "created_at", m.get("created_at"), "url", url.isEmpty() ? "" : baseUrl + "/files/" + url));
        }
        return ok("messages", rows, "more", page[3]);
    }

    private Map<String, Object> unread(Map<String, Object> req) {
        long seen = Json.num(req, "message");
        int n = 0;
        for (Map<String, Object> m : messages) if (Json.num(m, "id") > seen) n++;
        return ok("unread", n);
    }

    // ---- users and replies --------------------------------------------------------------------

    private User newUser(String phone, String nickname) {
        User u = new User();
        u.id = nextUserId++;
        u.phone = phone;
        u.nickname = nickname;
        u.avatar = "avatar-" + u.id + ".png";
        files.put(u.avatar, Media.png(Integer.toHexString(0x404040 + (u.id * 0x2f4b17) % 0xbfbfbf), 64));
        users.put(u.id, u);
        return u;
    }

    private User userByPhone(String phone) {
        if (phone.isEmpty()) return null;
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    private String storeUpload(User u, Upload up) {
        String name = up.fileName.toLowerCase();
        String ext = name.endsWith(".png") ? ".png" : ".jpg";
        String file = "avatar-" + u.id + "-" + UUID.randomUUID().toString().substring(0, 8) + ext;
        files.put(file, up.bytes);
        return file;
    }

    private Map<String, Object> userJson(User u, int ranking) {
        return Json.obj("id", u.id, "mobile_phone", u.phone, "nickname", u.nickname,
                "bind_mobile_phone", u.phone.isEmpty() ? 0 : 1, "fastest_speed", u.fastest, "score", u.score,
                "achievement_num", u.achievements.size(), "avatar", photo(u.avatar), "ranking", ranking,
                "challenge_num", u.challengeNum, "associated_address", u.linked ? 1 : 0);
    }

    private Map<String, Object> photo(String file) {
        String url = file == null ? "" : baseUrl + "/files/" + file;
        return Json.obj("thumb", url, "large", url);
    }

    /** Digits only; the last 11 digits when longer (drops a country code such as +86). */
    static String normalize(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        return d.length() > 11 ? d.substring(d.length() - 11) : d;
    }

    /** The user tag of a code "wxcode-" + tag + "-" + uuid, or null when it has another form. */
    static String wxTag(String code) {
        if (code == null || !code.startsWith("wxcode-") || code.length() < "wxcode-".length() + 38) return null;
        String rest = code.substring("wxcode-".length());
        int cut = rest.length() - 37;
        if (rest.charAt(cut) != '-') return null;
        try {
            UUID.fromString(rest.substring(cut + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
        return rest.substring(0, cut);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> m = Json.obj("succeed", 1, "error_code", 0, "error_desc", "");
        m.putAll(Json.obj(keyValues));
        return m;
    }

    static Map<String, Object> fail(int code, String desc) {
        return Json.obj("succeed", 0, "error_code", code, "error_desc", desc);
    }
}

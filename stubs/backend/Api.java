/* Stand-in for the app's backend: its endpoints (see BackendServer). The seed data gives the
 * catalogue; users, sessions, codes and everything users do are kept here in memory, in `db`. */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Answers each backend action from one in-memory JSON tree, db. handle logs every call under calls
 * and then passes it to dispatch, which picks the action and returns the data together with a
 * message. An ApiError thrown inside dispatch becomes an envelope that carries its code and no
 * data. Catalogue lookups walk the seed arrays, while users, orders, askings, comments and uploads
 * sit in objects keyed by id, and the nextId counter feeds the new ids. handle is synchronized, so
 * calls made through it never interleave.
 */
public class Api {
    static final int CODE_OK = 1, CODE_ERROR = 0, CODE_INVALID_TOKEN = -1;
    private static final long SMS_CODE_LIFETIME = 10 * 60 * 1000L;
    private static final int SUBSCRIBE_MAX = 20, PAGE_SIZE = 20, SEGMENT_SECONDS = 5;
    /** The DES key and IV the app's util/DesUtil decrypts with. */
    private static final String DES_KEY = "hx_gk_18";
    private static final byte[] DES_IV = {1, 2, 3, 4, 5, 6, 7, 8};
    /** JumpToAction ordinals the messages carry. */
    private static final int JUMP_ASKING_SUBMIT = 11, JUMP_ASKING_REPLY = 12, JUMP_ASKING_ADOPTED = 13;

    /**
     * The whole state: the seed's catalogue and what users did. Tests may reach into it.
     */
    public final JsonObject db;
    private final String base;
    private final Random random = new Random();
    private final Gson gson = new Gson();
    private int nextId = 10000;

    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Media {
        final String type;
        final byte[] bytes;

        Media(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    Api(JsonObject seed, String base) {
        this.base = base;
        db = gson.fromJson(seed.toString().replace("{base}", base), JsonObject.class);
        for (String table : new String[]{"users", "sms", "orders", "cards", "askings", "uploads", "upload_tokens", "advices",
                "applications", "tweet_comments", "comments", "special_comments"}) {
            db.add(table, new JsonObject());
        }
        db.add("logs", new JsonArray());
        db.add("calls", new JsonArray());
    }

    static JsonObject envelope(int code, String message, JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("message", message);
        envelope.add("data", data == null ? JsonNull.INSTANCE : data);
        return envelope;
    }

    synchronized JsonObject handle(String method, String action, JsonObject p, String token, Map<String, byte[]> files) {
        JsonObject call = new JsonObject();
        call.addProperty("method", method);
        call.addProperty("action", action);
        call.add("params", p.deepCopy());
        db.getAsJsonArray("calls").add(call);
        try {
            Object[] result = dispatch(action, p, token, files);
            return envelope(CODE_OK, (String) result[1], (JsonElement) result[0]);
        } catch (ApiError e) {
            return envelope(e.code, e.getMessage(), null);
        }
    }

    private static Object[] ok(JsonElement data) {
        return new Object[]{data, "成功"};
    }

    private static Object[] ok(JsonElement data, String message) {
        return new Object[]{data, message};
    }

    private Object[] dispatch(String action, JsonObject p, String token, Map<String, byte[]> files) throws ApiError {
        switch (action) {
            // ---------- account and session
            case "send_sms": {
                String mobile = s(p, "mobile");
                if (!mobile.matches("\\d{11}")) throw error("手机号格式不正确");
                String code = String.format("%06d", random.nextInt(1000000));
                JsonObject sms = new JsonObject();
                sms.addProperty("code", code);
                sms.addProperty("expires", BackendServer.realTime() + SMS_CODE_LIFETIME);
                db.getAsJsonObject("sms").add(mobile, sms);
                System.out.println("[backend] SMS code for " + mobile + ": " + code);
                return ok(new JsonPrimitive(""), "验证码已发送");
            }
            case "login": {
                JsonObject user = findUser(s(p, "username"));
                if (user == null || !s(user, "password").equals(s(p, "password"))) throw error("用户名或密码错误");
                return ok(userInfo(signIn(user)), "登录成功");
            }
            case "register": {
                String account;
                if (i(p, "type") == 1) {
                    account = s(p, "mobile");
                    if (!account.matches("\\d{11}")) throw error("手机号格式不正确");
                    checkSmsCode(account, s(p, "verify"));
                } else {
                    account = s(p, "email");
                    if (!account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw error("邮箱格式不正确");
                }
                if (findUser(account) != null) throw error("该账号已注册");
                if (s(p, "password").isEmpty()) throw error("密码不能为空");
                JsonObject user = newUser(account);
                user.addProperty(i(p, "type") == 1 ? "mobile" : "email", account);
                user.addProperty("password", s(p, "password"));
                return ok(userInfo(signIn(user)), "注册成功");
            }
            case "api_login": {
                String account = "sns_" + i(p, "plat_id") + "_" + s(p, "open_id");
                if (s(p, "open_id").isEmpty()) throw error("授权信息无效");
                JsonObject user = findUser(account);
                if (user == null) {
                    user = newUser(account);
                    user.addProperty("nickname", s(p, "nickname"));
                    user.addProperty("avatar", s(p, "avatar"));
                }
                return ok(userInfo(signIn(user)), "登录成功");
            }
            case "check_login": {
                JsonObject user = db.getAsJsonObject("users").getAsJsonObject(s(p, "user_id"));
                if (user == null || s(user, "token").isEmpty() || !s(user, "token").equals(s(p, "token"))) {
                    throw new ApiError(CODE_INVALID_TOKEN, "登录已失效，请重新登录");
                }
                return ok(userInfo(user));
            }
            case "get_user_info":
                return ok(userInfo(user(p, token)));
            case "do_user_setting": {
                JsonObject user = user(p, token);
                for (String key : new String[]{"nickname", "introduce", "location"}) {
                    if (p.has(key) && !p.get(key).isJsonNull()) user.addProperty(key, s(p, key));
                }
                for (String key : new String[]{"sex", "groups"}) {
                    if (p.has(key)) user.addProperty(key, i(p, key));
                }
                if (p.has("tags") && p.get("tags").isJsonArray()) user.add("tags", p.get("tags"));
                for (String key : new String[]{"email", "mobile"}) {
                    String value = s(p, key);
                    if (!value.isEmpty() && !s(user, "username").equals(s(user, key))) {
                        JsonObject other = findUser(value);
                        if (other != null && other != user) throw error("该" + ("email".equals(key) ? "邮箱" : "手机号") + "已被使用");
                        user.addProperty(key, value);
                    }
                }
                return ok(userInfo(user), "保存成功");
            }
            case "modify_user_avatar": {
                JsonObject user = user(p, token);
                byte[] avatar = files.get("avatar");
                if (avatar == null || avatar.length == 0) throw error("请选择头像");
                String name = s(user, "user_id") + "_" + (nextId++) + ".jpg";
                db.getAsJsonObject("uploads").addProperty(name, java.util.Base64.getEncoder().encodeToString(avatar));
                user.addProperty("avatar", base + "/uploads/" + name);
                JsonObject data = new JsonObject();
                data.addProperty("avatar", s(user, "avatar"));
                return ok(data, "头像已更新");
            }
            case "do_binding_mobile_phone": {
                JsonObject user = user(p, token);
                String mobile = s(p, "mobile");
                checkSmsCode(mobile, s(p, "verify"));
                JsonObject other = findUser(mobile);
                if (other != null && other != user) throw error("该手机号已被绑定");
                user.addProperty("mobile", mobile);
                return ok(userInfo(user), "绑定成功");
            }
            case "logout": {
                JsonObject user = db.getAsJsonObject("users").getAsJsonObject(s(p, "user_id"));
                if (user != null) user.addProperty("token", "");
                return ok(new JsonPrimitive(""));
            }
            case "register_jpush_user_info": {
                JsonObject user = user(p, token);
                user.addProperty("reg_id", s(p, "reg_id"));
                user.add("push_tags", p.get("tags"));
                return ok(new JsonPrimitive(""));
            }
            // ---------- app, device, misc
            case "get_channel": {
                JsonObject channels = obj(db, "channels");
                String device = s(p, "device");
                if (!channels.has(device)) channels.addProperty(device, "media_" + (1000 + channels.size()));
                return ok(channels.get(device));
            }
            case "get_splash":
                return ok(db.get("splash"));
            case "get_upgrade_info_gaokao":
                return ok(db.get("upgrade"));
            case "get_ad_app_list":
                return ok(page(db.getAsJsonArray("ad_apps"), p));
            case "share": {
                JsonArray contents = new JsonArray();
                for (JsonElement e : db.getAsJsonArray("share_platforms")) {
                    JsonObject content = db.getAsJsonObject("share_texts").getAsJsonObject(String.valueOf(i(p, "scene"))).deepCopy();
                    content.addProperty("sns_platform", e.getAsString());
                    content.addProperty("link", base + "/share/" + i(p, "scene") + "/" + s(p, "event_id"));
                    contents.add(content);
                }
                return ok(contents);
            }
            case "do_partner_invitation": {
                user(p, token);
                JsonObject course = course(s(p, "course_id"));
                JsonObject content = new JsonObject();
                content.addProperty("title", s(p, "username") + "邀请你一起学习");
                content.addProperty("brief", "一起免费学习『" + s(course, "name") + "』");
                content.addProperty("image", s(course, "cover"));
                content.addProperty("link", base + "/share/invite/" + s(course, "course_id"));
                return ok(content);
            }
            case "do_advise": {
                user(p, token);
                if (s(p, "content").trim().isEmpty()) throw error("内容不能为空");
                db.getAsJsonObject("advices").addProperty(String.valueOf(nextId++), s(p, "content"));
                return ok(new JsonPrimitive(""), "感谢您的反馈");
            }
            case "do_change_identity": {
                JsonObject user = user(p, token);
                if (s(p, "truename").isEmpty() && s(p, "teach").isEmpty() && s(p, "contact").isEmpty()) {
                    throw error("请填写申请信息");
                }
                p.addProperty("user_id", s(user, "user_id"));
                db.getAsJsonObject("applications").add(String.valueOf(nextId++), p);
                return ok(new JsonPrimitive(""), "申请已提交");
            }
            case "get_suggest_tag":
                return ok(db.get("suggest_tags"));
            // ---------- discovery and subjects
            case "get_discover":
            case "get_invitation_subject_list":
                return ok(categories(null, false));
            case "get_user_subscribe_list":
                return ok(categories(user(p, token), false));
            case "do_subscribe":
                return ok(categories(user(p, token), true));
            case "modify_subscribe": {
                JsonObject user = user(p, token);
                JsonArray ids = new JsonArray();
                for (String id : s(p, "subject_ids").split(",")) {
                    if (id.trim().isEmpty()) continue;
                    subject(id.trim());
                    if (!ids.contains(new JsonPrimitive(id.trim()))) ids.add(id.trim());
                }
                if (ids.size() > SUBSCRIBE_MAX) throw error("最多只能订阅" + SUBSCRIBE_MAX + "个学科");
                user.add("subscriptions", ids);
                return ok(new JsonPrimitive(""), "订阅成功");
            }
            case "get_index_recommend_subject_list": {
                JsonObject user = optUser(p);
                JsonArray subjects = new JsonArray();
                for (JsonElement e : allSubjects()) {
                    JsonObject subject = e.getAsJsonObject();
                    if (user == null || set(user, "subscriptions").size() == 0
                            || set(user, "subscriptions").contains(subject.get("id"))) {
                        subjects.add(subjectOut(subject, user, false));
                    }
                }
                return ok(subjects);
            }
            case "get_subject_info":
                return ok(subjectOut(subject(s(p, "subject_id")), optUser(p), false));
            case "get_knowledge_point_list": {
                JsonArray points = new JsonArray();
                for (JsonElement e : subject(s(p, "subject_id")).getAsJsonArray("knowledge")) {
                    points.add(knowledgeOut(e.getAsJsonObject()));
                }
                return ok(page(points, p));
            }
            case "get_knowledge_detail":
                return ok(knowledgeOut(knowledge(s(p, "knowledge_id"))));
            case "get_discover_list":
                return ok(db.get("hot_categories"));
            case "get_discover_source": {
                JsonObject category = null;
                for (JsonElement e : db.getAsJsonArray("hot_categories")) {
                    if (s(e.getAsJsonObject(), "pid").equals(s(p, "pid"))) category = e.getAsJsonObject();
                }
                if (category == null) throw error("分类不存在");
                JsonObject user = optUser(p);
                JsonArray items = new JsonArray();
                for (JsonElement e : db.getAsJsonObject("hot_sources").getAsJsonArray(s(p, "pid"))) {
                    String[] ref = e.getAsString().split(":");
                    if ("teacher".equals(ref[0])) {
                        items.add(teacherInfo(teacher(ref[1]), user, null));
                    } else {
                        JsonObject item = new JsonObject();
                        boolean isCourse = "course".equals(ref[0]);
                        item.addProperty("type", isCourse ? 1 : 2);
                        item.addProperty("is_ad", ref.length > 2 ? 1 : 0);
                        item.add(isCourse ? "course" : "special", isCourse ? courseOut(course(ref[1]), user)
                                : specialOut(special(ref[1]), user, false));
                        items.add(item);
                    }
                }
                return ok(page(items, p));
            }
            case "get_tips": {
                JsonArray tips = new JsonArray();
                for (JsonElement e : db.getAsJsonArray("tips")) {
                    JsonObject tip = e.getAsJsonObject().deepCopy();
                    if (i(tip, "type") == 0) tip.add("knowledge", knowledgeOut(knowledge(s(tip, "object_id"))));
                    else tip.add("special", specialOut(special(s(tip, "object_id")), null, false));
                    tips.add(tip);
                }
                return ok(page(tips, p));
            }
            case "get_banner_list":
                return ok(db.get("banners"));
            case "hot_search":
                return ok(db.get("hot_keywords"));
            case "search": {
                String keyword = s(p, "keyword").trim();
                JsonObject user = optUser(p);
                JsonObject data = new JsonObject();
                JsonArray found = new JsonArray();
                if (!keyword.isEmpty()) {
                    if (i(p, "type") == 2) {
                        for (JsonElement e : db.getAsJsonArray("teachers")) {
                            JsonObject t = e.getAsJsonObject();
                            if ((s(t, "nickname") + s(t, "teach_item") + s(t, "tags")).contains(keyword)) found.add(teacherOut(t, user));
                        }
                    } else {
                        for (JsonElement e : db.getAsJsonArray("courses")) {
                            JsonObject c = e.getAsJsonObject();
                            if ((s(c, "name") + s(c, "brief")).contains(keyword)) found.add(courseOut(c, user));
                        }
                    }
                }
                data.add(i(p, "type") == 2 ? "teachers" : "courses", page(found, p));
                JsonArray keywords = new JsonArray();
                if (!keyword.isEmpty()) keywords.add(keyword);
                data.add("keywords", keywords);
                return ok(data);
            }
            // ---------- courses
            case "get_course_list":
            case "get_course_list_in_subject":
            case "get_wonderful_course_by_type":
            case "get_wonderful_course_by_group":
                return ok(page(courseList(action, p), p));
            case "get_course_info":
                return ok(courseOut(course(s(p, "course_id")), optUser(p)));
            case "get_video_play_url": {
                JsonObject course = course(s(p, "course_id"));
                JsonObject data = new JsonObject();
                data.addProperty("play_url", base + "/media/" + s(course, "course_id") + ".m3u8");
                return ok(data);
            }
            case "get_course_url": {
                JsonObject data = new JsonObject();
                data.addProperty("course_url", base + "/course/" + s(course(s(p, "course_id")), "course_id") + ".html");
                return ok(data);
            }
            case "do_video_play_log": {
                JsonObject user = user(p, token);
                JsonObject course = course(s(p, "course_id"));
                JsonArray learned = set(user, "learned");
                if (!learned.contains(course.get("course_id"))) {
                    learned.add(course.get("course_id"));
                    course.addProperty("study_num", i(course, "study_num") + 1);
                }
                p.addProperty("time", now());
                db.getAsJsonArray("logs").add(p);
                return ok(new JsonPrimitive(""));
            }
            case "get_comment_list":
                return ok(page(newestFirst(arr(db.getAsJsonObject("comments"), s(course(s(p, "course_id")), "course_id"))), p));
            case "do_comment": {
                JsonObject course = course(s(p, "course_id"));
                addComment(db.getAsJsonObject("comments"), s(course, "course_id"), user(p, token), s(p, "content"));
                course.addProperty("comment_num", i(course, "comment_num") + 1);
                return ok(new JsonPrimitive(""), "评论成功");
            }
            case "do_estimate": {
                JsonObject user = user(p, token);
                JsonObject course = course(s(p, "course_id"));
                String key = i(p, "type") == 1 ? "praised" : "collected";
                String counter = i(p, "type") == 1 ? "praise_num" : "collect_num";
                JsonArray marks = set(user, key);
                boolean undo = i(p, "reset") == 1;
                if (undo == marks.contains(course.get("course_id"))) {
                    if (undo) marks.remove(course.get("course_id"));
                    else marks.add(course.get("course_id"));
                    course.addProperty(counter, i(course, counter) + (undo ? -1 : 1));
                }
                return ok(new JsonPrimitive(""), undo ? "已取消" : "操作成功");
            }
            case "get_user_course_list": {
                JsonObject user = user(p, token);
                String key = i(p, "action") == 1 ? "learned" : i(p, "action") == 2 ? "collected" : "purchased";
                JsonArray courses = new JsonArray();
                List<JsonElement> ids = new ArrayList<>();
                for (JsonElement e : set(user, key)) ids.add(e);
                Collections.reverse(ids);
                for (JsonElement id : ids) {
                    JsonObject out = courseOut(course(id.getAsString()), user);
                    if ("purchased".equals(key)) out.addProperty("order_sn", orderSnOf(user, id.getAsString()));
                    courses.add(out);
                }
                return ok(page(courses, p));
            }
            case "get_attention_list": {
                JsonObject user = user(p, token);
                JsonArray courses = new JsonArray();
                for (JsonElement e : db.getAsJsonArray("courses")) {
                    if (set(user, "follows").contains(e.getAsJsonObject().get("teacher_id"))) {
                        courses.add(courseOut(e.getAsJsonObject(), user));
                    }
                }
                return ok(page(newestFirst(courses), p));
            }
            case "exchange_lesson_card": {
                JsonObject user = user(p, token);
                JsonElement courseId = db.getAsJsonObject("cards").remove(s(p, "card_number").trim());
                if (courseId == null) throw error("兑换码无效或已使用");
                addOnce(set(user, "purchased"), courseId);
                return ok(new JsonPrimitive(""), "兑换成功：" + s(course(courseId.getAsString()), "name"));
            }
            // ---------- specials
            case "get_special_list":
            case "get_special_list_in_subject": {
                JsonObject user = optUser(p);
                List<JsonObject> specials = new ArrayList<>();
                for (JsonElement e : db.getAsJsonArray("specials")) {
                    JsonObject sp = e.getAsJsonObject();
                    boolean match = action.equals("get_special_list")
                            ? (i(p, "type") == 1 ? b(sp, "featured") : s(p, "group_id").isEmpty() || s(p, "group_id").equals(s(sp, "group_id")))
                            : s(sp, "subject_id").equals(s(p, "subject_id")) && (i(p, "filter") != 2 || d(sp, "discounted_price") <= 0);
                    if (match) specials.add(sp);
                }
                sortSpecials(specials, i(p, "order_by"));
                JsonArray out = new JsonArray();
                for (JsonObject sp : specials) out.add(specialOut(sp, user, false));
                return ok(page(out, p));
            }
            case "get_user_special_list": {
                JsonObject user = user(p, token);
                String key = i(p, "type") == 2 ? "special_collected" : i(p, "type") == 4 ? "special_purchased" : "special_learned";
                JsonArray out = new JsonArray();
                for (JsonElement e : db.getAsJsonArray("specials")) {
                    JsonObject sp = e.getAsJsonObject();
                    boolean learned = false;
                    for (JsonElement c : allCourseIds(sp)) learned |= set(user, "learned").contains(c);
                    if ("special_learned".equals(key) ? learned : set(user, key).contains(sp.get("id"))) {
                        out.add(specialOut(sp, user, false));
                    }
                }
                return ok(page(out, p));
            }
            case "get_special_detail":
                return ok(specialOut(special(s(p, "special_id")), optUser(p), false));
            case "get_special_detail_with_catalog":
                return ok(specialOut(special(s(p, "special_id")), optUser(p), true));
            case "get_special_comment_list":
                return ok(page(newestFirst(arr(db.getAsJsonObject("special_comments"), s(special(s(p, "special_id")), "id"))), p));
            case "do_special_comment": {
                JsonObject sp = special(s(p, "special_id"));
                addComment(db.getAsJsonObject("special_comments"), s(sp, "id"), user(p, token), s(p, "content"));
                return ok(new JsonPrimitive(""), "评论成功");
            }
            case "do_special_action": {
                JsonObject user = user(p, token);
                JsonObject sp = special(s(p, "special_id"));
                JsonArray marks = set(user, i(p, "type") == 1 ? "special_praised" : "special_collected");
                if (i(p, "reset") == 1) marks.remove(sp.get("id"));
                else addOnce(marks, sp.get("id"));
                return ok(new JsonPrimitive(""), i(p, "reset") == 1 ? "已取消" : "操作成功");
            }
            // ---------- teachers and timeline
            case "get_popular_teacher": {
                JsonObject user = optUser(p);
                List<JsonObject> teachers = teachersSorted(3);
                JsonArray out = new JsonArray();
                for (JsonObject t : teachers) out.add(teacherOut(t, user));
                return ok(page(out, p));
            }
            case "get_teacher_list_in_sort": {
                JsonObject user = optUser(p);
                JsonArray out = new JsonArray();
                for (JsonObject t : teachersSorted(i(p, "order_by"))) {
                    if (s(p, "subject_id").isEmpty() || "0".equals(s(p, "subject_id")) || s(t, "subject_id").equals(s(p, "subject_id"))) {
                        out.add(teacherOut(t, user));
                    }
                }
                return ok(page(out, p));
            }
            case "get_attention_teacher_list": {
                JsonObject user = user(p, token);
                JsonArray teachers = new JsonArray();
                for (JsonElement id : set(user, "follows")) teachers.add(teacherOut(teacher(id.getAsString()), user));
                JsonObject data = new JsonObject();
                data.addProperty("attended_teacher_num", teachers.size());
                data.add("teachers", page(teachers, p));
                return ok(data);
            }
            case "do_attention": {
                JsonObject user = user(p, token);
                JsonObject teacher = teacher(s(p, "attended_user_id"));
                JsonArray follows = set(user, "follows");
                if (i(p, "type") == 1) addOnce(follows, teacher.get("user_id"));
                else follows.remove(teacher.get("user_id"));
                return ok(new JsonPrimitive(""), i(p, "type") == 1 ? "关注成功" : "已取消关注");
            }
            case "get_teacher_info": {
                JsonObject teacher = teacher(s(p, "teacher_id"));
                return ok(teacherInfo(teacher, optUser(p), p));
            }
            case "get_teacher_course_list": {
                JsonObject user = optUser(p);
                JsonArray courses = new JsonArray();
                for (JsonElement e : coursesOf(teacher(s(p, "teacher_id")))) courses.add(courseOut(e.getAsJsonObject(), user));
                return ok(page(courses, p));
            }
            case "get_teacher_tweet_list": {
                JsonObject user = optUser(p);
                JsonArray tweets = new JsonArray();
                for (JsonElement e : db.getAsJsonArray("tweets")) {
                    if (s(e.getAsJsonObject(), "teacher_id").equals(s(p, "teacher_id"))) tweets.add(tweetOut(e.getAsJsonObject(), user));
                }
                return ok(page(newestFirst(tweets), p));
            }
            case "get_tweet_detail":
                return ok(tweetOut(tweet(s(p, "tweet_id")), optUser(p)));
            case "get_tweet_comment_list":
                return ok(arr(db.getAsJsonObject("tweet_comments"), s(tweet(s(p, "tweet_id")), "tweet_id")));
            case "do_support": {
                JsonObject user = user(p, token);
                JsonObject tweet = tweet(s(p, "tweet_id"));
                JsonArray likes = set(user, "tweet_likes");
                // is_like is the state the user sees now; the call turns it over.
                if (i(p, "is_like") == 0) addOnce(likes, tweet.get("tweet_id"));
                else likes.remove(tweet.get("tweet_id"));
                return ok(new JsonPrimitive(""));
            }
            case "do_tweet_comment":
            case "do_comment_reply": {
                JsonObject user = user(p, token);
                JsonObject tweet = tweet(s(p, "tweet_id"));
                if (s(p, "content").trim().isEmpty()) throw error("内容不能为空");
                JsonObject comment = new JsonObject();
                comment.addProperty("id", String.valueOf(nextId++));
                comment.addProperty("create_time", now());
                comment.addProperty("content", s(p, "content"));
                comment.addProperty("sender_id", s(user, "user_id"));
                comment.addProperty("sender_nickname", s(user, "nickname"));
                comment.addProperty("sender_avatar", s(user, "avatar"));
                if ("do_comment_reply".equals(action)) {
                    JsonObject receiver = db.getAsJsonObject("users").getAsJsonObject(s(p, "receiver_id"));
                    comment.addProperty("receiver_id", s(p, "receiver_id"));
                    comment.addProperty("receiver_nickname", receiver == null ? "" : s(receiver, "nickname"));
                }
                arr(db.getAsJsonObject("tweet_comments"), s(tweet, "tweet_id")).add(comment);
                return ok(new JsonPrimitive(""), "评论成功");
            }
            // ---------- questions to teachers
            case "get_resource_upload_token": {
                user(p, token);
                // Qiniu's form: access key, signature, URL-safe Base64 of the put policy.
                String policy = Base64.getUrlEncoder().encodeToString(("{\"scope\":\"haoxue\",\"deadline\":"
                        + (BackendServer.realTime() / 1000 + 3600) + "}").getBytes(StandardCharsets.UTF_8));
                String uploadToken = "stub:" + UUID.randomUUID().toString().replace("-", "") + ":" + policy;
                db.getAsJsonObject("upload_tokens").addProperty(uploadToken, s(p, "user_id"));
                return ok(new JsonPrimitive(uploadToken));
            }
            case "do_invite": {
                JsonObject student = db.getAsJsonObject("users").getAsJsonObject(s(p, "student"));
                if (student == null || !s(student, "token").equals(token)) throw new ApiError(CODE_INVALID_TOKEN, "登录已失效，请重新登录");
                // A question to one teacher takes that teacher's subject.
                if (s(p, "category").isEmpty() && s(p, "teacher").isEmpty()) throw error("请选择学科");
                if (s(p, "text").isEmpty() && s(p, "picture").isEmpty() && s(p, "audio").isEmpty()) throw error("请描述你的问题");
                JsonObject asking = new JsonObject();
                String id = String.valueOf(nextId++);
                asking.addProperty("asking_id", id);
                asking.addProperty("student", s(student, "user_id"));
                asking.addProperty("teacher_id", s(p, "teacher"));
                asking.addProperty("subject_id", s(p, "category").isEmpty() ? s(teacher(s(p, "teacher")), "subject_id")
                        : s(subject(s(p, "category")), "id"));
                asking.addProperty("type", i(p, "type"));
                copyMedia(p, asking);
                asking.addProperty("create_time", now());
                asking.addProperty("update_time", now());
                asking.add("replies", new JsonArray());
                db.getAsJsonObject("askings").add(id, asking);
                int reached = s(p, "teacher").isEmpty() ? db.getAsJsonArray("teachers").size() : 1;
                message(student, "约讲已发出", "已有" + reached + "位老师收到你的问题", JUMP_ASKING_SUBMIT, id);
                JsonObject data = new JsonObject();
                data.addProperty("asking_id", id);
                data.addProperty("teacher_num", reached);
                return ok(data, "提交成功");
            }
            case "get_student_asking_history": {
                JsonObject user = user(p, token);
                JsonArray out = new JsonArray();
                for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("askings").entrySet()) {
                    JsonObject asking = e.getValue().getAsJsonObject();
                    boolean mine = s(asking, "student").equals(s(user, "user_id"));
                    boolean forMe = i(user, "type") == 2 && (s(asking, "teacher_id").isEmpty() || s(asking, "teacher_id").equals(s(user, "teacher_id")));
                    if (mine || forMe) out.add(askingOut(asking));
                }
                return ok(page(newestFirst(out), p));
            }
            case "get_asking_detail":
                user(p, token);
                return ok(askingOut(asking(s(p, "asking_id"))));
            case "get_reply_list": {
                user(p, token);
                JsonArray out = new JsonArray();
                for (JsonElement e : asking(s(p, "asking_id")).getAsJsonArray("replies")) out.add(e);
                return ok(page(out, p));
            }
            case "answer_asking": {
                JsonObject user = user(p, token);
                JsonObject asking = asking(s(p, "id"));
                if (s(p, "text").isEmpty() && s(p, "picture").isEmpty() && s(p, "audio").isEmpty()) throw error("请输入回复内容");
                JsonObject reply = new JsonObject();
                reply.addProperty("id", String.valueOf(nextId++));
                reply.addProperty("asking_id", s(asking, "asking_id"));
                copyMedia(p, reply);
                reply.addProperty("create_time", now());
                reply.addProperty("is_adopted", 0);
                JsonObject replier = new JsonObject();
                replier.addProperty("user_id", s(user, "user_id"));
                replier.addProperty("nickname", s(user, "nickname"));
                replier.addProperty("avatar", s(user, "avatar"));
                replier.addProperty("type", i(user, "type"));
                reply.add("user", replier);
                asking.getAsJsonArray("replies").add(reply);
                asking.addProperty("update_time", now());
                JsonObject student = db.getAsJsonObject("users").getAsJsonObject(s(asking, "student"));
                if (student != null && student != user) {
                    message(student, "你的约讲有了新回复", s(user, "nickname") + "回复了你的问题", JUMP_ASKING_REPLY, s(asking, "asking_id"));
                }
                return ok(new JsonPrimitive(""), "回复成功");
            }
            case "do_adopt_asking": {
                JsonObject user = user(p, token);
                JsonObject asking = asking(s(p, "asking_id"));
                if (!s(asking, "student").equals(s(user, "user_id"))) throw error("只有提问者可以采纳");
                if (!s(asking, "teacher_id").isEmpty()) throw error("只有开放提问可以采纳");
                JsonObject chosen = null;
                for (JsonElement e : asking.getAsJsonArray("replies")) {
                    if (i(e.getAsJsonObject(), "is_adopted") == 1) throw error("已采纳过回复");
                    if (s(e.getAsJsonObject(), "id").equals(s(p, "reply_id"))) chosen = e.getAsJsonObject();
                }
                if (chosen == null) throw error("回复不存在");
                chosen.addProperty("is_adopted", 1);
                JsonObject replier = db.getAsJsonObject("users").getAsJsonObject(s(chosen.getAsJsonObject("user"), "user_id"));
                if (replier != null) message(replier, "你的回复被采纳了", "提问者采纳了你的回复", JUMP_ASKING_ADOPTED, s(asking, "asking_id"));
                return ok(new JsonPrimitive(""), "采纳成功");
            }
            // ---------- messages, wallet, events, chat
            case "get_messages_count": {
                JsonObject user = user(p, token);
                JsonObject counts = new JsonObject();
                for (JsonElement e : messagesOf(user)) {
                    JsonObject m = e.getAsJsonObject();
                    if (i(m, "status") == 0) {
                        String type = String.valueOf(i(m, "jump_type"));
                        counts.addProperty(type, String.valueOf(counts.has(type) ? counts.get(type).getAsInt() + 1 : 1));
                    }
                }
                return ok(counts.size() == 0 ? new JsonPrimitive("0") : counts);
            }
            case "get_message_list":
                return ok(page(newestFirst(messagesOf(user(p, token))), p));
            case "confirm_notification": {
                for (JsonElement e : messagesOf(user(p, token))) {
                    if (s(e.getAsJsonObject(), "id").equals(s(p, "message_id"))) e.getAsJsonObject().addProperty("status", 1);
                }
                return ok(new JsonPrimitive(""));
            }
            case "get_wallet_balance":
                return ok(new JsonPrimitive(String.format("%.2f", d(user(p, token), "balance"))));
            case "get_recharge_option_list":
                return ok(db.get("recharge_options"));
            case "do_recharge": {
                JsonObject user = user(p, token);
                JsonObject option = null;
                for (JsonElement e : db.getAsJsonArray("recharge_options")) {
                    if (s(e.getAsJsonObject(), "option_id").equals(s(p, "option_id"))) option = e.getAsJsonObject();
                }
                if (option == null) throw error("充值选项不存在");
                JsonObject order = newOrder(user, "充值" + s(option, "description"), Double.parseDouble(s(option, "price")));
                order.addProperty("recharge", s(option, "option_id"));
                return ok(paymentInfo(order));
            }
            case "create_order":
            case "create_special_order": {
                JsonObject user = user(p, token);
                boolean isCourse = "create_order".equals(action);
                JsonObject item = isCourse ? course(s(p, "course_id")) : special(s(p, "special_id"));
                if (isCourse ? owns(user, item) : ownsSpecial(user, item)) throw error("您已购买");
                double price = isCourse ? d(item, "price") : d(item, "discounted_price");
                JsonObject order = newOrder(user, isCourse ? s(item, "name") : s(item, "title"), price);
                order.addProperty(isCourse ? "course_id" : "special_id", isCourse ? s(item, "course_id") : s(item, "id"));
                JsonObject out = new JsonObject();
                out.addProperty("order_sn", s(order, "order_sn"));
                out.addProperty("subject", s(order, "subject"));
                out.addProperty("price", price);
                double balance = d(user, "balance");
                out.addProperty("balance_cost", Math.min(balance, price));
                out.addProperty("rest_cost", String.format("%.2f", Math.max(0, price - balance)));
                return ok(out);
            }
            case "pre_pay": {
                JsonObject order = db.getAsJsonObject("orders").getAsJsonObject(s(p, "order_sn"));
                if (order == null) throw error("订单不存在");
                return ok(paymentInfo(order));
            }
            case "do_wallet_pay":
            case "do_wallet_special_pay": {
                JsonObject user = user(p, token);
                boolean isCourse = "do_wallet_pay".equals(action);
                JsonObject item = isCourse ? course(s(p, "course_id")) : special(s(p, "special_id"));
                if (isCourse ? owns(user, item) : ownsSpecial(user, item)) throw error("您已购买");
                double price = isCourse ? d(item, "price") : d(item, "discounted_price");
                if (d(user, "balance") < price) throw error("余额不足，请先充值");
                user.addProperty("balance", d(user, "balance") - price);
                JsonObject order = newOrder(user, isCourse ? s(item, "name") : s(item, "title"), price);
                order.addProperty(isCourse ? "course_id" : "special_id", isCourse ? s(item, "course_id") : s(item, "id"));
                order.addProperty("paid", true);
                addOnce(set(user, isCourse ? "purchased" : "special_purchased"), isCourse ? item.get("course_id") : item.get("id"));
                trade(user, s(order, "order_sn"), isCourse ? 1 : 2, -price);
                return ok(new JsonPrimitive(""), "购买成功");
            }
            case "get_deal_list":
                return ok(page(newestFirst(set(user(p, token), "trades")), p));
            case "get_activity_list": {
                JsonObject user = optUser(p);
                JsonArray events = new JsonArray();
                for (JsonElement e : db.getAsJsonArray("events")) {
                    JsonObject event = e.getAsJsonObject().deepCopy();
                    if (now().compareTo(s(event, "end_time")) > 0) event.addProperty("status", 2);
                    else event.addProperty("status", user != null && set(user, "claimed").contains(event.get("activity_id")) ? 1 : 0);
                    events.add(event);
                }
                return ok(page(events, p));
            }
            case "do_activity": {
                JsonObject user = user(p, token);
                JsonObject event = null;
                for (JsonElement e : db.getAsJsonArray("events")) {
                    if (s(e.getAsJsonObject(), "activity_id").equals(s(p, "activity_id"))) event = e.getAsJsonObject();
                }
                if (event == null) throw error("活动不存在");
                if (now().compareTo(s(event, "end_time")) > 0) throw error("活动已结束");
                if (set(user, "claimed").contains(event.get("activity_id"))) throw error("已领取过");
                set(user, "claimed").add(event.get("activity_id"));
                return ok(new JsonPrimitive(""), "领取成功：" + s(event, "reward"));
            }
            case "verify_easymob_account": {
                JsonObject user = user(p, token);
                JsonObject data = new JsonObject();
                data.addProperty("easymob_username", "hx_" + s(user, "user_id"));
                data.addProperty("easymob_password", md5(s(user, "user_id") + "chat"));
                return ok(data);
            }
            case "bind_easymob_friend": {
                JsonObject teacher = teacher(s(p, "teacher_id"));
                addOnce(set(user(s(p, "student_id"), token), "chat_friends"), teacher.get("user_id"));
                return ok(teacherOut(teacher, null));
            }
            default:
                throw error("未知接口: " + action);
        }
    }

    // ---------- users

    private JsonObject findUser(String account) {
        if (account == null || account.isEmpty()) return null;
        for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("users").entrySet()) {
            JsonObject user = e.getValue().getAsJsonObject();
            if (account.equals(s(user, "username")) || account.equals(s(user, "mobile")) || account.equals(s(user, "email"))) {
                return user;
            }
        }
        for (JsonElement e : db.getAsJsonArray("teachers")) {
            JsonObject teacher = e.getAsJsonObject();
            if (account.equals(s(teacher, "username"))) return teacherAccount(teacher);
        }
        return null;
    }

    /**
     * A seed teacher signs in as a user of type 2 made on first use.
     */
    private JsonObject teacherAccount(JsonObject teacher) {
        JsonObject users = db.getAsJsonObject("users");
        if (!users.has(s(teacher, "user_id"))) {
            JsonObject user = new JsonObject();
            for (String key : new String[]{"user_id", "username", "password", "nickname", "avatar", "introduce", "mobile"}) {
                user.addProperty(key, s(teacher, key));
            }
            user.addProperty("teacher_id", s(teacher, "user_id"));
            user.addProperty("type", 2);
            user.addProperty("groups", 4);
            user.addProperty("balance", 0);
            users.add(s(teacher, "user_id"), user);
        }
        return users.getAsJsonObject(s(teacher, "user_id"));
    }

    private JsonObject newUser(String account) {
        JsonObject user = new JsonObject();
        String id = String.valueOf(nextId++);
        user.addProperty("user_id", id);
        user.addProperty("username", account);
        user.addProperty("nickname", "");
        user.addProperty("type", 1);
        user.addProperty("groups", 0);
        user.addProperty("sex", 0);
        user.addProperty("balance", 0);
        db.getAsJsonObject("users").add(id, user);
        return user;
    }

    private JsonObject signIn(JsonObject user) {
        user.addProperty("token", md5(s(user, "user_id") + UUID.randomUUID()));
        return user;
    }

    private JsonObject optUser(JsonObject p) {
        return db.getAsJsonObject("users").getAsJsonObject(s(p, "user_id"));
    }

    private JsonObject user(JsonObject p, String token) throws ApiError {
        return user(s(p, "user_id"), token);
    }

    /**
     * The signed-in user the request is made for: the token must be the user's current one.
     */
    private JsonObject user(String userId, String token) throws ApiError {
        JsonObject user = db.getAsJsonObject("users").getAsJsonObject(userId);
        if (user == null || s(user, "token").isEmpty() || !s(user, "token").equals(token)) {
            throw new ApiError(CODE_INVALID_TOKEN, "登录已失效，请重新登录");
        }
        return user;
    }

    private JsonObject userInfo(JsonObject user) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"user_id", "token", "avatar", "email", "mobile", "username", "nickname", "introduce", "location"}) {
            out.addProperty(key, s(user, key));
        }
        for (String key : new String[]{"groups", "type", "sex"}) out.addProperty(key, i(user, key));
        out.add("tags", user.has("tags") ? user.get("tags") : new JsonArray());
        out.addProperty("studied_course_num", set(user, "learned").size());
        out.addProperty("collect_course_num", set(user, "collected").size());
        out.addProperty("attended_teacher_num", set(user, "follows").size());
        out.addProperty("balance", d(user, "balance"));
        return out;
    }

    private void checkSmsCode(String mobile, String code) throws ApiError {
        JsonObject sms = db.getAsJsonObject("sms").getAsJsonObject(mobile);
        if (sms == null || !s(sms, "code").equals(code) || sms.get("expires").getAsLong() < BackendServer.realTime()) {
            throw error("验证码错误或已过期");
        }
        db.getAsJsonObject("sms").remove(mobile);
    }

    private void message(JsonObject user, String title, String description, int jumpType, String jumpTo) {
        JsonObject m = new JsonObject();
        m.addProperty("id", String.valueOf(nextId++));
        m.addProperty("title", title);
        m.addProperty("description", description);
        m.addProperty("jump_type", jumpType);
        m.addProperty("jump_to", jumpTo);
        m.addProperty("status", 0);
        m.addProperty("create_time", now());
        set(user, "messages").add(m);
    }

    /**
     * The user's own messages after the seed's broadcast ones, which each user reads for themself.
     */
    private JsonArray messagesOf(JsonObject user) {
        JsonArray messages = set(user, "messages");
        if (!b(user, "seed_messages")) {
            user.addProperty("seed_messages", true);
            JsonArray all = db.getAsJsonArray("messages").deepCopy();
            all.addAll(messages);
            user.add("messages", all);
            messages = all;
        }
        return messages;
    }

    // ---------- catalogue

    private JsonArray allSubjects() {
        JsonArray subjects = new JsonArray();
        for (JsonElement c : db.getAsJsonArray("categories")) subjects.addAll(c.getAsJsonObject().getAsJsonArray("subjects"));
        return subjects;
    }

    private JsonObject subject(String id) throws ApiError {
        for (JsonElement e : allSubjects()) if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        throw error("学科不存在");
    }

    private JsonObject knowledge(String id) throws ApiError {
        for (JsonElement subject : allSubjects()) {
            for (JsonElement k : subject.getAsJsonObject().getAsJsonArray("knowledge")) {
                if (s(k.getAsJsonObject(), "id").equals(id)) return k.getAsJsonObject();
            }
        }
        throw error("知识点不存在");
    }

    private JsonObject course(String id) throws ApiError {
        for (JsonElement e : db.getAsJsonArray("courses")) if (s(e.getAsJsonObject(), "course_id").equals(id)) return e.getAsJsonObject();
        throw error("课程不存在");
    }

    private JsonObject special(String id) throws ApiError {
        for (JsonElement e : db.getAsJsonArray("specials")) if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        throw error("专题不存在");
    }

    private JsonObject teacher(String id) throws ApiError {
        for (JsonElement e : db.getAsJsonArray("teachers")) if (s(e.getAsJsonObject(), "user_id").equals(id)) return e.getAsJsonObject();
        throw error("教师不存在");
    }

    private JsonObject tweet(String id) throws ApiError {
        for (JsonElement e : db.getAsJsonArray("tweets")) if (s(e.getAsJsonObject(), "tweet_id").equals(id)) return e.getAsJsonObject();
        throw error("动态不存在");
    }

    private JsonObject asking(String id) throws ApiError {
        JsonObject asking = db.getAsJsonObject("askings").getAsJsonObject(id);
        if (asking == null) throw error("约讲不存在");
        return asking;
    }

    private List<JsonObject> coursesIn(String field, String value) {
        List<JsonObject> courses = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray("courses")) {
            if (value.equals(s(e.getAsJsonObject(), field))) courses.add(e.getAsJsonObject());
        }
        return courses;
    }

    private JsonArray coursesOf(JsonObject teacher) {
        JsonArray courses = new JsonArray();
        for (JsonObject c : coursesIn("teacher_id", s(teacher, "user_id"))) courses.add(c);
        return courses;
    }

    private JsonArray categories(JsonObject user, boolean withStatus) {
        JsonArray out = new JsonArray();
        for (JsonElement c : db.getAsJsonArray("categories")) {
            JsonArray children = new JsonArray();
            for (JsonElement e : c.getAsJsonObject().getAsJsonArray("subjects")) {
                boolean subscribed = user != null && set(user, "subscriptions").contains(e.getAsJsonObject().get("id"));
                if (user == null || withStatus || subscribed) {
                    JsonObject subject = subjectOut(e.getAsJsonObject(), user, withStatus);
                    children.add(subject);
                }
            }
            if (children.size() > 0) {
                JsonObject category = new JsonObject();
                category.addProperty("name", s(c.getAsJsonObject(), "name"));
                category.add("_child", children);
                out.add(category);
            }
        }
        return out;
    }

    private JsonObject subjectOut(JsonObject subject, JsonObject user, boolean withStatus) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id", "name", "cover", "cover_w", "poster"}) out.addProperty(key, s(subject, key));
        List<JsonObject> courses = coursesIn("subject_id", s(subject, "id"));
        int studies = 0;
        for (JsonObject c : courses) studies += i(c, "study_num");
        out.addProperty("knowledge_point_num", subject.getAsJsonArray("knowledge").size());
        out.addProperty("course_num", courses.size());
        out.addProperty("study_num", studies);
        if (withStatus) out.addProperty("status", user != null && set(user, "subscriptions").contains(subject.get("id")) ? 1 : 0);
        return out;
    }

    private JsonObject knowledgeOut(JsonObject knowledge) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id", "name", "poster", "subject_id"}) out.addProperty(key, s(knowledge, key));
        int studies = 0;
        List<JsonObject> courses = coursesIn("knowledge_id", s(knowledge, "id"));
        for (JsonObject c : courses) studies += i(c, "study_num");
        out.addProperty("course_num", courses.size());
        out.addProperty("study_num", studies);
        return out;
    }

    private JsonArray courseList(String action, JsonObject p) throws ApiError {
        List<JsonObject> courses = new ArrayList<>();
        JsonObject user = optUser(p);
        switch (action) {
            case "get_course_list":
                if (p.has("knowledge_id")) courses = coursesIn("knowledge_id", s(knowledge(s(p, "knowledge_id")), "id"));
                else courses = wonderful(i(p, "type"));
                break;
            case "get_course_list_in_subject":
                for (JsonObject c : coursesIn("knowledge_id", s(knowledge(s(p, "knowledge_id")), "id"))) {
                    if (i(p, "filter") != 2 || d(c, "price") <= 0) courses.add(c);
                }
                sortCourses(courses, i(p, "order_by"));
                break;
            case "get_wonderful_course_by_type":
                courses = wonderful(i(p, "type"));
                break;
            default:
                courses = wonderful(0);
                break;
        }
        JsonArray out = new JsonArray();
        for (JsonObject c : courses) out.add(courseOut(c, user));
        return out;
    }

    /**
     * The featured courses; type 1 the free ones, 2 the most studied, others all of them.
     */
    private List<JsonObject> wonderful(int type) {
        List<JsonObject> courses = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray("courses")) {
            JsonObject c = e.getAsJsonObject();
            if (b(c, "featured") && (type != 1 || d(c, "price") <= 0)) courses.add(c);
        }
        if (type == 2) sortCourses(courses, 2);
        return courses;
    }

    /**
     * order_by: 1 default, 2 most studied, 3 newest, 4 dearest, 5 cheapest.
     */
    private void sortCourses(List<JsonObject> courses, final int orderBy) {
        Collections.sort(courses, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                switch (orderBy) {
                    case 2: return i(b, "study_num") - i(a, "study_num");
                    case 3: return s(b, "create_time").compareTo(s(a, "create_time"));
                    case 4: return Double.compare(d(b, "price"), d(a, "price"));
                    case 5: return Double.compare(d(a, "price"), d(b, "price"));
                    default: return 0;
                }
            }
        });
    }

    private void sortSpecials(List<JsonObject> specials, final int orderBy) {
        Collections.sort(specials, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                switch (orderBy) {
                    case 2: return studies(b) - studies(a);
                    case 3: return s(b, "create_time").compareTo(s(a, "create_time"));
                    case 4: return Double.compare(d(b, "discounted_price"), d(a, "discounted_price"));
                    case 5: return Double.compare(d(a, "discounted_price"), d(b, "discounted_price"));
                    default: return 0;
                }
            }
        });
    }

    private int studies(JsonObject special) {
        int studies = 0;
        for (JsonElement id : allCourseIds(special)) {
            for (JsonElement c : db.getAsJsonArray("courses")) {
                if (c.getAsJsonObject().get("course_id").equals(id)) studies += i(c.getAsJsonObject(), "study_num");
            }
        }
        return studies;
    }

    private JsonArray allCourseIds(JsonObject special) {
        JsonArray ids = new JsonArray();
        for (JsonElement catalog : special.getAsJsonArray("catalogs")) ids.addAll(catalog.getAsJsonObject().getAsJsonArray("courses"));
        return ids;
    }

    /**
     * Bought outright, by card, or in a special the user owns.
     */
    private boolean owns(JsonObject user, JsonObject course) {
        if (user == null) return false;
        if (set(user, "purchased").contains(course.get("course_id"))) return true;
        for (JsonElement e : db.getAsJsonArray("specials")) {
            JsonObject sp = e.getAsJsonObject();
            if (set(user, "special_purchased").contains(sp.get("id")) && allCourseIds(sp).contains(course.get("course_id"))) return true;
        }
        return false;
    }

    private boolean ownsSpecial(JsonObject user, JsonObject special) {
        return set(user, "special_purchased").contains(special.get("id"));
    }

    private JsonObject courseOut(JsonObject course, JsonObject user) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"course_id", "name", "subject_id", "brief", "description", "duration", "create_time", "cover"}) {
            out.addProperty(key, s(course, key));
        }
        out.addProperty("id", s(course, "course_id"));
        out.addProperty("user_id", s(course, "teacher_id"));
        out.addProperty("price", d(course, "price"));
        for (String key : new String[]{"study_num", "collect_num", "praise_num", "comment_num"}) out.addProperty(key, i(course, key));
        out.addProperty("watch_num", i(course, "study_num"));
        boolean signedIn = user != null;
        out.addProperty("is_collect", signedIn && set(user, "collected").contains(course.get("course_id")) ? 1 : 0);
        out.addProperty("is_praise", signedIn && set(user, "praised").contains(course.get("course_id")) ? 1 : 0);
        out.addProperty("is_pay", owns(user, course) ? 1 : 0);
        out.addProperty("is_watched", signedIn && set(user, "learned").contains(course.get("course_id")) ? 1 : 0);
        try {
            out.add("teacher", teacherOut(teacher(s(course, "teacher_id")), user));
        } catch (ApiError ignored) {
            // a course without a known teacher goes out without one
        }
        return out;
    }

    private JsonObject specialOut(JsonObject special, JsonObject user, boolean withCatalog) throws ApiError {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id", "slogan", "title", "poster", "cover", "name", "group_id", "description", "description_h5"}) {
            out.addProperty(key, s(special, key));
        }
        JsonArray ids = allCourseIds(special);
        out.addProperty("course_num", String.valueOf(ids.size()));
        out.addProperty("study_num", studies(special));
        out.addProperty("discounted_price", d(special, "discounted_price"));
        out.addProperty("full_price", d(special, "full_price"));
        out.addProperty("is_collect", user != null && set(user, "special_collected").contains(special.get("id")) ? 1 : 0);
        out.addProperty("is_paid", user != null && ownsSpecial(user, special) ? 1 : 0);
        JsonArray courses = new JsonArray();
        for (JsonElement id : ids) courses.add(inSpecial(courseOut(course(id.getAsString()), user), special));
        out.add("courses", courses);
        JsonArray teachers = new JsonArray();
        for (JsonElement id : special.getAsJsonArray("teachers")) teachers.add(teacherOut(teacher(id.getAsString()), user));
        out.add("teachers", teachers);
        if (withCatalog) {
            JsonArray catalogs = new JsonArray();
            for (JsonElement e : special.getAsJsonArray("catalogs")) {
                JsonObject catalog = new JsonObject();
                catalog.addProperty("catalog_id", s(e.getAsJsonObject(), "catalog_id"));
                catalog.addProperty("catalog_name", s(e.getAsJsonObject(), "catalog_name"));
                JsonArray catalogCourses = new JsonArray();
                for (JsonElement id : e.getAsJsonObject().getAsJsonArray("courses")) {
                    catalogCourses.add(inSpecial(courseOut(course(id.getAsString()), user), special));
                }
                catalog.add("courses", catalogCourses);
                catalogs.add(catalog);
            }
            out.add("catalogs", catalogs);
        }
        return out;
    }

    /** A course as listed in a special: its name, length and price there (s_*). */
    private JsonObject inSpecial(JsonObject course, JsonObject special) {
        course.addProperty("special_id", s(special, "id"));
        course.addProperty("s_name", s(course, "name"));
        course.addProperty("s_duration", s(course, "duration"));
        course.addProperty("s_price", d(course, "price"));
        return course;
    }

    private int fans(JsonObject teacher) {
        int fans = i(teacher, "base_fans");
        for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("users").entrySet()) {
            if (set(e.getValue().getAsJsonObject(), "follows").contains(teacher.get("user_id"))) fans++;
        }
        return fans;
    }

    private JsonObject teacherOut(JsonObject teacher, JsonObject user) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"user_id", "nickname", "avatar", "teach_item", "tags", "introduce", "seniority", "easymob_username"}) {
            out.addProperty(key, s(teacher, key));
        }
        JsonArray courses = coursesOf(teacher);
        int free = 0;
        for (JsonElement c : courses) if (d(c.getAsJsonObject(), "price") <= 0) free++;
        out.addProperty("course_num", String.valueOf(courses.size()));
        out.addProperty("free_course", String.valueOf(free));
        out.addProperty("fans_num", String.valueOf(fans(teacher)));
        out.addProperty("followed", user != null && set(user, "follows").contains(teacher.get("user_id")) ? 1 : 0);
        out.addProperty("is_ad", i(teacher, "is_ad"));
        out.addProperty("sex", i(teacher, "sex"));
        return out;
    }

    private JsonObject teacherInfo(JsonObject teacher, JsonObject user, JsonObject pageParams) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"user_id", "nickname", "avatar", "introduce", "teach_item", "username", "tags", "seniority"}) {
            out.addProperty(key, s(teacher, key));
        }
        JsonArray courses = new JsonArray();
        int studies = 0;
        for (JsonElement c : coursesOf(teacher)) {
            courses.add(courseOut(c.getAsJsonObject(), user));
            studies += i(c.getAsJsonObject(), "study_num");
        }
        out.addProperty("course_num", courses.size());
        out.addProperty("fans_num", fans(teacher));
        out.addProperty("study_total", studies);
        out.addProperty("is_ad", i(teacher, "is_ad"));
        out.addProperty("attention", user != null && set(user, "follows").contains(teacher.get("user_id")) ? 1 : 0);
        out.add("courses", pageParams == null ? new JsonArray() : page(courses, pageParams));
        return out;
    }

    /**
     * The teachers ordered by order_by: 1 default, 2 most followed, 3 most courses, 4 longest
     * teaching.
     */
    private List<JsonObject> teachersSorted(final int orderBy) {
        List<JsonObject> teachers = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray("teachers")) teachers.add(e.getAsJsonObject());
        Collections.sort(teachers, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                switch (orderBy) {
                    case 2: return fans(b) - fans(a);
                    case 3: return coursesOf(b).size() - coursesOf(a).size();
                    case 4: return i(b, "seniority") - i(a, "seniority");
                    default: return 0;
                }
            }
        });
        return teachers;
    }

    private JsonObject tweetOut(JsonObject tweet, JsonObject user) throws ApiError {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"tweet_id", "tweet_text", "create_time"}) out.addProperty(key, s(tweet, key));
        out.add("tweet_pictures", tweet.get("tweet_pictures"));
        int likes = i(tweet, "base_likes");
        for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("users").entrySet()) {
            if (set(e.getValue().getAsJsonObject(), "tweet_likes").contains(tweet.get("tweet_id"))) likes++;
        }
        out.addProperty("like_num", String.valueOf(likes));
        out.addProperty("comment_num", String.valueOf(arr(db.getAsJsonObject("tweet_comments"), s(tweet, "tweet_id")).size()));
        out.addProperty("like_status", user != null && set(user, "tweet_likes").contains(tweet.get("tweet_id")) ? 1 : 0);
        JsonObject teacher = teacher(s(tweet, "teacher_id"));
        JsonObject t = new JsonObject();
        for (String key : new String[]{"nickname", "avatar", "teach_item"}) t.addProperty(key, s(teacher, key));
        out.add("teacher", t);
        if (!s(tweet, "course_id").isEmpty()) out.add("course", courseOut(course(s(tweet, "course_id")), user));
        return out;
    }

    private JsonObject askingOut(JsonObject asking) throws ApiError {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"asking_id", "text", "picture", "create_time", "update_time"}) out.addProperty(key, s(asking, key));
        out.addProperty("type", i(asking, "type"));
        out.add("audio", asking.get("audio"));
        JsonObject subject = subject(s(asking, "subject_id"));
        JsonObject outSubject = new JsonObject();
        outSubject.addProperty("subject_id", s(subject, "id"));
        outSubject.addProperty("subject_name", s(subject, "name"));
        outSubject.addProperty("subject_cover", s(subject, "cover"));
        out.add("subject", outSubject);
        if (!s(asking, "teacher_id").isEmpty()) {
            JsonObject teacher = teacher(s(asking, "teacher_id"));
            JsonObject outTeacher = new JsonObject();
            outTeacher.addProperty("teacher_id", s(teacher, "user_id"));
            outTeacher.addProperty("nickname", s(teacher, "nickname"));
            outTeacher.addProperty("avatar", s(teacher, "avatar"));
            out.add("teacher", outTeacher);
        }
        return out;
    }

    private void copyMedia(JsonObject p, JsonObject target) {
        target.addProperty("text", s(p, "text"));
        target.addProperty("picture", s(p, "picture").isEmpty() ? "" : base + "/uploads/" + s(p, "picture"));
        if (!s(p, "audio").isEmpty()) {
            JsonObject audio = new JsonObject();
            audio.addProperty("url", base + "/uploads/" + s(p, "audio"));
            audio.addProperty("duration", i(p, "audio_duration") + "\"");
            target.add("audio", audio);
        }
    }

    private void addComment(JsonObject table, String id, JsonObject user, String content) throws ApiError {
        if (content.trim().isEmpty()) throw error("评论内容不能为空");
        JsonObject comment = new JsonObject();
        comment.addProperty("comment_id", String.valueOf(nextId++));
        comment.addProperty("user_id", s(user, "user_id"));
        comment.addProperty("nickname", s(user, "nickname"));
        comment.addProperty("avatar", s(user, "avatar"));
        comment.addProperty("content", content);
        comment.addProperty("create_time", now());
        arr(table, id).add(comment);
    }

    // ---------- orders and wallet

    private JsonObject newOrder(JsonObject user, String subject, double price) {
        JsonObject order = new JsonObject();
        String sn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (nextId++);
        order.addProperty("order_sn", sn);
        order.addProperty("user_id", s(user, "user_id"));
        order.addProperty("subject", subject);
        order.addProperty("price", price);
        db.getAsJsonObject("orders").add(sn, order);
        return order;
    }

    /**
     * What Alipay needs to take the order; the key goes encrypted as util/DesUtil expects.
     */
    private JsonObject paymentInfo(JsonObject order) throws ApiError {
        JsonObject info = new JsonObject();
        info.addProperty("order_sn", s(order, "order_sn"));
        info.addProperty("total_fee", String.format("%.2f", d(order, "price")));
        info.addProperty("order_timeout", "30m");
        info.addProperty("order_body", s(order, "subject"));
        info.addProperty("order_subject", s(order, "subject"));
        info.addProperty("api_key", desEncrypt(s(db, "alipay_key")));
        info.addProperty("notify_url", base + "/pay/notify");
        info.addProperty("return_url", base + "/pay/return");
        return info;
    }

    static String desEncrypt(String text) throws ApiError {
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))), new IvParameterSpec(DES_IV));
            return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new ApiError(CODE_ERROR, e.toString());
        }
    }

    private String orderSnOf(JsonObject user, String courseId) {
        for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("orders").entrySet()) {
            JsonObject order = e.getValue().getAsJsonObject();
            if (s(order, "user_id").equals(s(user, "user_id")) && s(order, "course_id").equals(courseId) && b(order, "paid")) {
                return e.getKey();
            }
        }
        return "";
    }

    private void trade(JsonObject user, String orderSn, int action, double fee) {
        JsonObject record = new JsonObject();
        record.addProperty("user_id", s(user, "user_id"));
        record.addProperty("order_sn", orderSn);
        record.addProperty("out_trade_no", orderSn);
        record.addProperty("fee", String.format("%.2f", Math.abs(fee)));
        record.addProperty("action", action);
        record.addProperty("create_time", now());
        record.addProperty("pay_method", "1");
        set(user, "trades").add(record);
    }

    // ---------- media

    /**
     * Qiniu's form upload: with a token this backend handed out, the file is stored under the key
     * (served at /uploads/<key>); the hash is Qiniu's etag of a file under 4 MB.
     */
    JsonObject upload(String token, String key, byte[] file) throws Exception {
        // Only whether the token was handed out is checked; the deadline in its put policy is
        // never read. Qiniu, by contrast, rejects an upload token once its deadline has passed.
        if (token == null || !db.getAsJsonObject("upload_tokens").has(token)) throw new ApiError(401, "bad token");
        if (file == null || key == null || key.isEmpty()) throw new ApiError(400, "file or key missing");
        db.getAsJsonObject("uploads").addProperty(key, Base64.getEncoder().encodeToString(file));
        // Files of 4 MB or more get this same single-hash form here. Qiniu's etag for such files
        // is different: it hashes the SHA-1s of each 4 MB block and uses another prefix byte.
        byte[] sha1 = java.security.MessageDigest.getInstance("SHA-1").digest(file);
        byte[] etag = new byte[sha1.length + 1];
        etag[0] = 0x16;
        System.arraycopy(sha1, 0, etag, 1, sha1.length);
        JsonObject answer = new JsonObject();
        answer.addProperty("key", key);
        answer.addProperty("hash", Base64.getUrlEncoder().encodeToString(etag));
        return answer;
    }

    Media media(String uri) throws Exception {
        String[] parts = uri.substring(1).split("/");
        switch (parts[0]) {
            case "img":
                return new Media("image/png", png(parts.length > 1 ? parts[1] : ""));
            case "uploads": {
                JsonElement file = db.getAsJsonObject("uploads").get(parts[1]);
                return file == null ? null : new Media("application/octet-stream", java.util.Base64.getDecoder().decode(file.getAsString()));
            }
            case "media": {
                if (parts.length == 2 && parts[1].endsWith(".m3u8")) {
                    JsonObject course = course(parts[1].replace(".m3u8", ""));
                    StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n");
                    for (int n = 0; n < segments(course); n++) {
                        playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n")
                                .append(base).append("/media/").append(s(course, "course_id")).append("/seg").append(n).append(".ts\n");
                    }
                    return new Media("application/vnd.apple.mpegurl", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
                }
                if (parts.length == 3 && parts[2].matches("seg\\d+\\.ts") && Integer.parseInt(parts[2].replaceAll("\\D", "")) < segments(course(parts[1]))) {
                    byte[] segment = new byte[188 * 16];
                    for (int n = 0; n < segment.length; n += 188) segment[n] = 0x47;
                    return new Media("video/mp2t", segment);
                }
                return null;
            }
            case "course": {
                JsonObject course = course(parts[1].replace(".html", ""));
                return new Media("text/html; charset=utf-8", ("<html><body><h1>" + s(course, "name") + "</h1><p>" + s(course, "description")
                        + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            }
            case "files":
                return new Media("application/vnd.android.package-archive", ("package " + uri).getBytes(StandardCharsets.UTF_8));
            case "share":
                return new Media("text/html; charset=utf-8", ("<html><body>" + uri + "</body></html>").getBytes(StandardCharsets.UTF_8));
            default:
                return null;
        }
    }

    private static int segments(JsonObject course) {
        String[] duration = s(course, "duration").split(":");
        int seconds = Integer.parseInt(duration[0]) * 60 + Integer.parseInt(duration[1]);
        return Math.max(1, (seconds + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS);
    }

    /**
     * A 32x32 picture in one colour picked from its name, so different pictures differ.
     */
    private static byte[] png(String name) throws Exception {
        int rgb = name.hashCode() & 0xFFFFFF;
        int size = 32;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, k = 0; y < size; y++) {
            raw[k++] = 0;
            for (int x = 0; x < size; x++) {
                raw[k++] = (byte) (rgb >> 16);
                raw[k++] = (byte) (rgb >> 8);
                raw[k++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        byte[] idat = Arrays.copyOf(buffer, deflater.deflate(buffer));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", header.array());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------- JSON helpers

    private static ApiError error(String message) {
        return new ApiError(CODE_ERROR, message);
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int i(JsonObject o, String key) {
        try {
            return (int) Double.parseDouble(s(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double d(JsonObject o, String key) {
        try {
            return Double.parseDouble(s(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean b(JsonObject o, String key) {
        return "true".equals(s(o, key));
    }

    private static JsonObject obj(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    /**
     * The array under the key, made empty if missing.
     */
    private static JsonArray set(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    private static JsonArray arr(JsonObject table, String key) {
        return set(table, key);
    }

    private static void addOnce(JsonArray array, JsonElement value) {
        if (!array.contains(value)) array.add(value);
    }

    /**
     * The page that start and offset ask for (offset 20 when missing).
     */
    private static JsonArray page(JsonArray all, JsonObject p) {
        int start = Math.max(0, i(p, "start"));
        int offset = p.has("offset") ? i(p, "offset") : PAGE_SIZE;
        JsonArray out = new JsonArray();
        for (int n = start; n < Math.min(all.size(), start + offset); n++) out.add(all.get(n));
        return out;
    }

    private static JsonArray newestFirst(JsonArray items) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : items) list.add(e);
        // Reversed first, so what came in later stays first among items of the same second.
        Collections.reverse(list);
        Collections.sort(list, new Comparator<JsonElement>() {
            @Override
            public int compare(JsonElement a, JsonElement b) {
                return s(b.getAsJsonObject(), "create_time").compareTo(s(a.getAsJsonObject(), "create_time"));
            }
        });
        JsonArray out = new JsonArray();
        for (JsonElement e : list) out.add(e);
        return out;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String md5(String text) {
        return BackendServer.md5(text);
    }
}

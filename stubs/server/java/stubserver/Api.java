/*
 * Part of the backend stand-in (see StubServer): the in-memory store and every endpoint of the
 * app's ApiService (plus GET books/{bid}/writers). Entities are kept as Gson JsonObjects with the
 * wire keys; media URLs are stored relative ("files/x.png") and made absolute on the way out.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.jcodec.api.awt.AWTFrameGrab;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

final class Api {
    // Codes of com.solvimex.cwdb.network.ResultCode
    static final int OK = 1000, ERROR = 1001, LOGIN_FIRST = 1011;
    static final int PHONE_IN_USE = 20001, PHONE_NOT_EXISTS = 20002, EMAIL_IN_USE = 20003, EMAIL_NOT_EXISTS = 20004;
    static final int CODE_WRONG = 20005, NO_ACCOUNT = 20006, WRONG_PASSWORD = 20007, DISABLED = 20008;
    static final int PAGE_SIZE = 5;
    static final List<String> LANGS = Arrays.asList("en", "cn", "ar", "es", "fr", "de", "ru", "hu", "tr", "th", "ro");

    static final String[] USER = {"name", "avatar_url", "phone", "email", "password", "reg_date"};
    static final String[] WRITER = {"name", "types", "affiliation", "position", "summary", "avatar_url", "video_url", "video_thumbnail_url"};
    static final String[] BOOK = {"name", "authors", "types", "year", "summary", "cover_url"};
    static final String[] CHAPTER = {"title", "subtitle", "content"};
    static final String[] REVIEW = {"title", "content", "date", "reviewer"};
    static final String[] EVENT = {"title", "place", "time", "details", "web_link", "avatar_url", "summary"};

    /** One request: method, path segments after /v1/, query + form fields, bearer token, uploaded part "file". */
    static final class Req {
        String method;
        String[] seg;
        final Map<String, String> params = new HashMap<>();
        String token;
        byte[] file;
        String fileName;
        final int[] ids = new int[2];

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        int n(String key) {
            try {
                return p(key).isEmpty() ? 0 : Integer.parseInt(p(key));
            } catch (NumberFormatException e) {
                throw new Fail(ERROR);
            }
        }
    }

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    final Path uploads;
    final Map<String, String> outbox = new HashMap<>();
    private final String root;
    private final JsonObject types = new JsonObject();
    private final List<JsonObject> users, writers, books, chapters, events, reviews, favBooks, favWriters;
    private final Random random = new Random();
    private int uploadCount;

    Api(JsonObject seed, String root, Path uploads) {
        this.root = root;
        this.uploads = uploads;
        types.add("book_types", seed.getAsJsonObject("book_types"));
        types.add("writer_types", seed.getAsJsonObject("writer_types"));
        users = rows(seed, "users", USER);
        writers = rows(seed, "writers", WRITER);
        books = rows(seed, "books", BOOK);
        chapters = rows(seed, "chapters", CHAPTER);
        events = rows(seed, "events", EVENT);
        reviews = rows(seed, "reviews", REVIEW);
        favBooks = rows(seed, "favorite_books");
        favWriters = rows(seed, "favorite_writers");
        for (JsonObject u : users) {
            u.addProperty("token", newToken());
            if (!u.has("wid")) u.addProperty("wid", 0);
        }
        for (JsonObject w : writers) if (!w.has("uid")) w.addProperty("uid", 0);
    }

    private static List<JsonObject> rows(JsonObject seed, String key, String... stringKeys) {
        List<JsonObject> list = new ArrayList<>();
        if (seed.has(key)) {
            for (JsonElement e : seed.getAsJsonArray(key)) list.add(fill(e.getAsJsonObject(), stringKeys));
        }
        return list;
    }

    /** Puts "" for each missing string key: the app reads these fields without null checks. */
    private static JsonObject fill(JsonObject o, String... keys) {
        for (String k : keys) if (!o.has(k) || o.get(k).isJsonNull()) o.addProperty(k, "");
        return o;
    }

    String tokenOf(int uid) {
        JsonObject u = find(users, "uid", uid);
        return u == null ? null : s(u, "token");
    }

    /** Runs a request and wraps the result in the envelope {code, message, data}. */
    synchronized JsonObject handle(Req r) {
        int code = OK;
        JsonElement data = null;
        try {
            data = route(r);
        } catch (Fail f) {
            code = f.code;
        } catch (RuntimeException e) {
            System.err.println("[stub-server] " + r.method + " " + String.join("/", r.seg) + ": " + e);
            code = ERROR;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("message", code == OK ? "OK" : "error " + code);
        envelope.add("data", data == null ? JsonNull.INSTANCE : absolute(data.deepCopy()));
        return envelope;
    }

    private JsonElement route(Req r) {
        String lang = LANGS.contains(r.p("lang")) ? r.p("lang") : "en";
        // account and general
        if (is(r, "POST", "account/phone-vericode-sending")) return sendCode(r.p("phone"), r.n("type"), true);
        if (is(r, "POST", "account/email-vericode-sending")) return sendCode(r.p("email"), r.n("type"), false);
        if (is(r, "POST", "account/vericode-verifying")) {
            String to = r.n("type") == 2 ? r.p("email") : r.p("phone");
            check(!to.isEmpty() && r.p("code").equals(outbox.get(to)), CODE_WRONG);
            return new JsonObject();
        }
        if (is(r, "POST", "account/signup")) return signUp(r);
        if (is(r, "POST", "account/sign-in-internal")) return signIn(r);
        if (is(r, "POST", "account/sign-in-external")) return signInExternal(r);
        if (is(r, "POST", "account/password-resetting")) return resetPassword(r);
        if (is(r, "POST", "general/image-uploading")) return upload(r, false);
        if (is(r, "POST", "general/video-uploading")) return upload(r, true);
        // books (literal routes before books/{bid})
        if (is(r, "GET", "books")) return page(lang, "books", r, matching(books, r), this::bookOut);
        if (is(r, "GET", "books/types")) return typeSet(lang, "book_types", "book_type_id");
        if (is(r, "POST", "books/add")) return addBook(r, lang);
        if (is(r, "GET", "books/#")) return wrap(lang, "book", bookOut(book(r.ids[0])));
        if (is(r, "POST", "books/#/edit")) return editBook(r, lang, BOOK);
        if (is(r, "POST", "books/#/edit-cover")) return editBook(r, lang, "cover_url");
        if (is(r, "POST", "books/#/delete")) return deleteBook(r);
        if (is(r, "GET", "books/#/similars")) return page(lang, "books", r, similar(books, book(r.ids[0])), this::bookOut);
        if (is(r, "GET", "books/#/writers")) {
            int wid = n(book(r.ids[0]), "wid");
            return page(lang, "writers", r, where(writers, w -> n(w, "wid") == wid), w -> w);
        }
        // reviews
        if (is(r, "GET", "books/#/reviews")) {
            book(r.ids[0]);
            return page(lang, "reviews", r, newest(where(reviews, v -> n(v, "bid") == r.ids[0]), "rid"), this::reviewOut);
        }
        if (is(r, "GET", "books/#/reviews/#")) return wrap(lang, "review", reviewOut(review(r)));
        if (is(r, "POST", "books/#/reviews/add")) return addReview(r, lang);
        if (is(r, "POST", "books/#/reviews/#/edit")) {
            JsonObject v = ownReview(r);
            update(v, r, "title", "content");
            if (!r.p("rating").isEmpty()) v.addProperty("rating", rating(r));
            v.addProperty("date", LocalDate.now().toString());
            return wrap(lang, "review", reviewOut(v));
        }
        if (is(r, "POST", "books/#/reviews/#/delete")) {
            reviews.remove(ownReview(r));
            return new JsonObject();
        }
        // chapters
        if (is(r, "GET", "books/#/chapters")) {
            book(r.ids[0]);
            JsonObject set = new JsonObject();
            set.addProperty("lang", lang);
            set.add("chapters", array(chaptersOf(r.ids[0])));
            return set;
        }
        if (is(r, "GET", "books/#/chapters/#")) return wrap(lang, "chapter", chapter(r));
        if (is(r, "POST", "books/#/chapters/add")) {
            ownBook(r);
            JsonObject c = new JsonObject();
            c.addProperty("cid", nextId(chapters, "cid"));
            c.addProperty("bid", r.ids[0]);
            update(fill(c, CHAPTER), r, CHAPTER);
            chapters.add(c);
            return wrap(lang, "chapter", c);
        }
        if (is(r, "POST", "books/#/chapters/#/edit")) {
            ownBook(r);
            return wrap(lang, "chapter", update(chapter(r), r, CHAPTER));
        }
        if (is(r, "POST", "books/#/chapters/#/delete")) {
            ownBook(r);
            chapters.remove(chapter(r));
            return new JsonObject();
        }
        // favorites
        if (is(r, "GET", "books/#/is-favorite")) return favorite(r, favBooks, "bid", books, null);
        if (is(r, "POST", "books/#/favorite")) return favorite(r, favBooks, "bid", books, true);
        if (is(r, "POST", "books/#/favorite/undo")) return favorite(r, favBooks, "bid", books, false);
        if (is(r, "GET", "writers/#/is-favorite")) return favorite(r, favWriters, "wid", writers, null);
        if (is(r, "POST", "writers/#/favorite")) return favorite(r, favWriters, "wid", writers, true);
        if (is(r, "POST", "writers/#/favorite/undo")) return favorite(r, favWriters, "wid", writers, false);
        // users
        if (is(r, "GET", "users/#")) return userWrap(user(r.ids[0]));
        if (is(r, "POST", "users/#/edit")) return editUser(r);
        if (is(r, "POST", "users/#/append-internal-account")) return appendAccount(r);
        if (is(r, "GET", "users/#/favorite-books")) {
            user(r.ids[0]);
            return page(lang, "favorite_books", r, newest(where(favBooks, f -> n(f, "uid") == r.ids[0]), "fid"),
                    f -> favoriteOut(f, "book", bookOut(find(books, "bid", n(f, "bid")))));
        }
        if (is(r, "GET", "users/#/favorite-writers")) {
            user(r.ids[0]);
            return page(lang, "favorite_writers", r, newest(where(favWriters, f -> n(f, "uid") == r.ids[0]), "fid"),
                    f -> favoriteOut(f, "writer", find(writers, "wid", n(f, "wid"))));
        }
        if (is(r, "GET", "users/#/my-reviews")) {
            user(r.ids[0]);
            return page(lang, "reviews", r, newest(where(reviews, v -> n(v, "uid") == r.ids[0]), "rid"), v -> {
                JsonObject o = reviewOut(v);
                o.add("book", bookOut(book(n(v, "bid"))));
                return o;
            });
        }
        // writers (literal routes before writers/{wid})
        if (is(r, "GET", "writers")) return page(lang, "writers", r, matching(writers, r), w -> w);
        if (is(r, "GET", "writers/types")) return typeSet(lang, "writer_types", "writer_type_id");
        if (is(r, "POST", "writers/add")) return addWriter(r, lang);
        if (is(r, "GET", "writers/#")) return wrap(lang, "writer", writer(r.ids[0]));
        if (is(r, "GET", "writers/#/similars")) return page(lang, "writers", r, similar(writers, writer(r.ids[0])), w -> w);
        if (is(r, "GET", "writers/#/books")) {
            writer(r.ids[0]);
            return page(lang, "books", r, newest(where(books, b -> n(b, "wid") == r.ids[0]), "bid"), this::bookOut);
        }
        if (is(r, "POST", "writers/#/edit")) {
            JsonObject w = update(ownWriter(r), r, "name", "types", "affiliation", "position", "summary", "avatar_url");
            return wrap(lang, "writer", videoFields(w, r, "video_intro_url", "video_intro_thumbnail_url"));
        }
        if (is(r, "POST", "writers/#/edit-avatar")) return wrap(lang, "writer", update(ownWriter(r), r, "avatar_url"));
        if (is(r, "POST", "writers/#/edit-video")) return wrap(lang, "writer", videoFields(ownWriter(r), r, "video_url", "video_thumbnail_url"));
        // home rows
        if (is(r, "GET", "common/recent-books")) return page(lang, "books", r, newest(books, "bid"), this::bookOut);
        if (is(r, "GET", "common/recent-writers")) return page(lang, "writers", r, newest(writers, "wid"), w -> w);
        if (is(r, "GET", "common/featured-writers")) {
            return page(lang, "writers", r, where(writers, w -> w.has("featured") && w.get("featured").getAsBoolean()), w -> w);
        }
        if (is(r, "GET", "common/recent-events")) return page(lang, "events", r, newest(events, "eid"), e -> e);
        System.err.println("[stub-server] no endpoint " + r.method + " /v1/" + String.join("/", r.seg));
        throw new Fail(ERROR);
    }

    /** Matches the request against "a/#/b", where # is a digit-only id (stored in r.ids). */
    private static boolean is(Req r, String method, String pattern) {
        String[] parts = pattern.split("/");
        if (!r.method.equals(method) || parts.length != r.seg.length) return false;
        for (int i = 0, k = 0; i < parts.length; i++) {
            if (parts[i].equals("#")) {
                if (!r.seg[i].matches("\\d{1,9}")) return false;
                r.ids[k++] = Integer.parseInt(r.seg[i]);
            } else if (!parts[i].equals(r.seg[i])) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject sendCode(String to, int type, boolean phone) {
        check(phone ? to.matches("\\d{11}") : to.matches("[^@\\s]+@[^@\\s]+"), ERROR);
        boolean exists = userBy(phone ? "phone" : "email", to) != null;
        if (type == 1) check(!exists, phone ? PHONE_IN_USE : EMAIL_IN_USE);
        else if (type == 2) check(exists, phone ? PHONE_NOT_EXISTS : EMAIL_NOT_EXISTS);
        else throw new Fail(ERROR);
        String code = String.format("%04d", random.nextInt(10000));
        outbox.put(to, code);
        System.out.println("[stub-server] verification code for " + to + ": " + code);
        return new JsonObject();
    }

    private JsonObject signUp(Req r) {
        String key = contactKey(r);
        String contact = r.p(key);
        check(key.equals("phone") ? contact.matches("\\d{11}") : contact.contains("@"), ERROR);
        check(userBy(key, contact) == null, key.equals("phone") ? PHONE_IN_USE : EMAIL_IN_USE);
        check(!r.p("password").isEmpty(), ERROR);
        JsonObject u = newUser(r.p("name"));
        u.addProperty(key, contact);
        u.addProperty("password", r.p("password"));
        return userWrap(u);
    }

    private JsonObject signIn(Req r) {
        String key = contactKey(r);
        JsonObject u = userBy(key, r.p(key));
        check(u != null, NO_ACCOUNT);
        check(!r.p("password").isEmpty() && r.p("password").equals(s(u, "password")), WRONG_PASSWORD);
        check(!isDisabled(u), DISABLED);
        return userWrap(u);
    }

    /** type 1 Google, 2 Facebook, 3 WeChat: finds the account for (type, id) or creates it. */
    private JsonObject signInExternal(Req r) {
        int type = r.n("type");
        check(type >= 1 && type <= 3 && !r.p("id").isEmpty(), ERROR);
        String external = type + ":" + r.p("id");
        JsonObject u = first(users, o -> s(o, "external").equals(external));
        if (u == null) {
            u = newUser(r.p("name"));
            u.addProperty("external", external);
            u.addProperty("avatar_url", r.p("avatar_url"));
            if (!r.p("email").isEmpty() && userBy("email", r.p("email")) == null) u.addProperty("email", r.p("email"));
        }
        check(!isDisabled(u), DISABLED);
        return userWrap(u);
    }

    private JsonObject resetPassword(Req r) {
        String key = contactKey(r);
        JsonObject u = userBy(key, r.p(key));
        check(u != null, key.equals("phone") ? PHONE_NOT_EXISTS : EMAIL_NOT_EXISTS);
        check(!r.p("new_password").isEmpty(), ERROR);
        u.addProperty("password", r.p("new_password"));
        return userWrap(u);
    }

    private JsonObject editUser(Req r) {
        JsonObject u = me(r);
        check(n(u, "uid") == r.ids[0], ERROR);
        check(r.p("phone").isEmpty() || otherUserBy("phone", r.p("phone"), u) == null, PHONE_IN_USE);
        check(r.p("email").isEmpty() || otherUserBy("email", r.p("email"), u) == null, EMAIL_IN_USE);
        return userWrap(update(u, r, "name", "avatar_url", "phone", "email"));
    }

    /** Adds a phone (type 1) or email (type 2) login with a password to the signed-in user. */
    private JsonObject appendAccount(Req r) {
        JsonObject u = me(r);
        check(n(u, "uid") == r.ids[0] && !r.p("password").isEmpty(), ERROR);
        String key = contactKey(r);
        String contact = r.p(key);
        check(key.equals("phone") ? contact.matches("\\d{11}") : contact.contains("@"), ERROR);
        check(otherUserBy(key, contact, u) == null, key.equals("phone") ? PHONE_IN_USE : EMAIL_IN_USE);
        u.addProperty(key, contact);
        u.addProperty("password", r.p("password"));
        return userWrap(u);
    }

    private static String contactKey(Req r) {
        return r.n("type") == 2 ? "email" : "phone";
    }

    private JsonObject newUser(String name) {
        JsonObject u = new JsonObject();
        int uid = nextId(users, "uid");
        u.addProperty("uid", uid);
        u.addProperty("wid", 0);
        fill(u, USER);
        u.addProperty("name", name.isEmpty() ? "User " + uid : name);
        u.addProperty("reg_date", LocalDate.now().toString());
        u.addProperty("token", newToken());
        users.add(u);
        return u;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean isDisabled(JsonObject u) {
        return u.has("disabled") && u.get("disabled").getAsBoolean();
    }

    private JsonObject userBy(String key, String value) {
        return value.isEmpty() ? null : first(users, u -> s(u, key).equalsIgnoreCase(value));
    }

    private JsonObject otherUserBy(String key, String value, JsonObject self) {
        JsonObject u = userBy(key, value);
        return u == self ? null : u;
    }

    /** The signed-in user from the bearer token; 1011 without a known token. */
    private JsonObject me(Req r) {
        JsonObject u = r.token == null || r.token.isEmpty() ? null : first(users, o -> s(o, "token").equals(r.token));
        check(u != null && !isDisabled(u), LOGIN_FIRST);
        return u;
    }

    private static JsonObject userWrap(JsonObject u) {
        JsonObject out = u.deepCopy();
        out.remove("password");
        out.remove("disabled");
        out.remove("external");
        JsonObject w = new JsonObject();
        w.add("user", out);
        return w;
    }

    // ---------------------------------------------------------------- uploads

    private JsonObject upload(Req r, boolean video) {
        check(r.file != null && r.file.length > 0, ERROR);
        String name = "upload" + (++uploadCount) + "." + extension(r.file, r.fileName, video ? "mp4" : "png");
        JsonObject o = new JsonObject();
        try {
            Files.write(uploads.resolve(name), r.file);
            if (!video) {
                o.addProperty("image_url", "files/" + name);
                return o;
            }
            String thumbnail = "upload" + uploadCount + "_thumb.png";
            ImageIO.write(videoFrame(uploads.resolve(name)), "png", uploads.resolve(thumbnail).toFile());
            o.addProperty("video_url", "files/" + name);
            o.addProperty("video_thumbnail_url", "files/" + thumbnail);
            return o;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A frame of the video (jcodec reads H.264 mp4), or a plain grey picture if it cannot. */
    private static BufferedImage videoFrame(Path video) {
        try {
            return AWTFrameGrab.getFrame(video.toFile(), 0.0);
        } catch (Exception | LinkageError e) {
            BufferedImage image = new BufferedImage(96, 54, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, 96, 54);
            g.dispose();
            return image;
        }
    }

    private static String extension(byte[] b, String fileName, String fallback) {
        if (b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "jpg";
        if (b.length > 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "gif";
        if (b.length > 8 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') return "mp4";
        String ext = fileName == null ? "" : fileName.replaceAll("^.*\\.", "").toLowerCase(Locale.ROOT);
        return ext.matches("[a-z0-9]{1,5}") && !ext.equals(fileName) ? ext : fallback;
    }

    // ---------------------------------------------------------------- books, chapters, reviews

    private JsonObject addBook(Req r, String lang) {
        JsonObject u = me(r);
        JsonObject w = writer(r.n("wid") > 0 ? r.n("wid") : n(u, "wid"));
        check(n(w, "uid") == n(u, "uid") && !r.p("name").isEmpty(), ERROR);
        JsonObject b = new JsonObject();
        b.addProperty("bid", nextId(books, "bid"));
        b.addProperty("wid", n(w, "wid"));
        update(fill(b, BOOK), r, BOOK);
        if (s(b, "authors").isEmpty()) b.addProperty("authors", s(w, "name"));
        books.add(b);
        return wrap(lang, "book", bookOut(b));
    }

    private JsonObject editBook(Req r, String lang, String... keys) {
        return wrap(lang, "book", bookOut(update(ownBook(r), r, keys)));
    }

    private JsonObject deleteBook(Req r) {
        int bid = n(ownBook(r), "bid");
        books.remove(book(bid));
        chapters.removeIf(c -> n(c, "bid") == bid);
        reviews.removeIf(v -> n(v, "bid") == bid);
        favBooks.removeIf(f -> n(f, "bid") == bid);
        return new JsonObject();
    }

    private JsonObject addReview(Req r, String lang) {
        JsonObject u = me(r);
        book(r.ids[0]);
        JsonObject v = new JsonObject();
        v.addProperty("rid", nextId(reviews, "rid"));
        v.addProperty("bid", r.ids[0]);
        v.addProperty("uid", n(u, "uid"));
        update(fill(v, REVIEW), r, "title", "content");
        v.addProperty("rating", rating(r));
        v.addProperty("date", LocalDate.now().toString());
        v.addProperty("reviewer", s(u, "name"));
        reviews.add(v);
        return wrap(lang, "review", reviewOut(v));
    }

    private static int rating(Req r) {
        return Math.max(0, Math.min(5, r.n("rating")));
    }

    private JsonObject ownBook(Req r) {
        JsonObject u = me(r);
        JsonObject b = book(r.ids[0]);
        JsonObject w = find(writers, "wid", n(b, "wid"));
        check(w != null && n(w, "uid") == n(u, "uid"), ERROR);
        return b;
    }

    private JsonObject ownWriter(Req r) {
        JsonObject u = me(r);
        JsonObject w = writer(r.ids[0]);
        check(n(w, "uid") == n(u, "uid"), ERROR);
        return w;
    }

    private JsonObject ownReview(Req r) {
        JsonObject u = me(r);
        JsonObject v = review(r);
        check(n(v, "uid") == n(u, "uid"), ERROR);
        return v;
    }

    private JsonObject bookOut(JsonObject b) {
        JsonObject o = b.deepCopy();
        o.addProperty("number_of_chapters", chaptersOf(n(b, "bid")).size());
        return o;
    }

    /** The reviewer is the user's current name; seed reviews without an account keep their own. */
    private JsonObject reviewOut(JsonObject v) {
        JsonObject o = v.deepCopy();
        JsonObject u = find(users, "uid", n(v, "uid"));
        if (u != null) o.addProperty("reviewer", s(u, "name"));
        return o;
    }

    private List<JsonObject> chaptersOf(int bid) {
        List<JsonObject> list = where(chapters, c -> n(c, "bid") == bid);
        list.sort(Comparator.comparingInt(c -> n(c, "cid")));
        return list;
    }

    // ---------------------------------------------------------------- writers, favorites

    private JsonObject addWriter(Req r, String lang) {
        JsonObject u = me(r);
        check((r.n("uid") == 0 || r.n("uid") == n(u, "uid")) && n(u, "wid") == 0 && !r.p("name").isEmpty(), ERROR);
        JsonObject w = new JsonObject();
        w.addProperty("wid", nextId(writers, "wid"));
        w.addProperty("uid", n(u, "uid"));
        update(fill(w, WRITER), r, "name", "types", "affiliation", "position", "summary", "avatar_url");
        videoFields(w, r, "video_intro_url", "video_intro_thumbnail_url");
        writers.add(w);
        u.addProperty("wid", n(w, "wid"));
        return wrap(lang, "writer", w);
    }

    private static JsonObject videoFields(JsonObject w, Req r, String urlKey, String thumbnailKey) {
        if (!r.p(urlKey).isEmpty()) w.addProperty("video_url", r.p(urlKey));
        if (!r.p(thumbnailKey).isEmpty()) w.addProperty("video_thumbnail_url", r.p(thumbnailKey));
        return w;
    }

    /** is-favorite (set == null), favorite (true) or undo (false) for the signed-in user. */
    private JsonObject favorite(Req r, List<JsonObject> favorites, String key, List<JsonObject> targets, Boolean set) {
        int uid = n(me(r), "uid");
        check(find(targets, key, r.ids[0]) != null, ERROR);
        Predicate<JsonObject> mine = f -> n(f, "uid") == uid && n(f, key) == r.ids[0];
        if (set != null && set && first(favorites, mine) == null) {
            JsonObject f = new JsonObject();
            f.addProperty("fid", nextId(favorites, "fid"));
            f.addProperty("uid", uid);
            f.addProperty(key, r.ids[0]);
            f.addProperty("favorite_date", LocalDate.now().toString());
            favorites.add(f);
        } else if (set != null && !set) {
            favorites.removeIf(mine);
        }
        JsonObject o = new JsonObject();
        o.addProperty("is_favorite", first(favorites, mine) != null);
        return o;
    }

    private static JsonObject favoriteOut(JsonObject f, String key, JsonObject target) {
        JsonObject o = new JsonObject();
        o.addProperty("fid", n(f, "fid"));
        o.addProperty("favorite_date", s(f, "favorite_date"));
        o.add(key, target);
        return o;
    }

    // ---------------------------------------------------------------- lists, pages and types

    /** Filters by type id (CSV "types" contains it) and by a case-insensitive name substring. */
    private static List<JsonObject> matching(List<JsonObject> rows, Req r) {
        int type = r.n("type");
        String name = r.p("name").toLowerCase(Locale.ROOT);
        return where(rows, o -> (type <= 0 || typeIds(o).contains(String.valueOf(type)))
                && s(o, "name").toLowerCase(Locale.ROOT).contains(name));
    }

    /** The other rows sharing a type with self, or all the other rows when none does. */
    private static List<JsonObject> similar(List<JsonObject> rows, JsonObject self) {
        List<JsonObject> others = where(rows, o -> o != self);
        List<JsonObject> same = where(others, o -> typeIds(o).stream().anyMatch(t -> !t.isEmpty() && typeIds(self).contains(t)));
        return same.isEmpty() ? others : same;
    }

    private static List<String> typeIds(JsonObject o) {
        return Arrays.asList(s(o, "types").replace(" ", "").split(","));
    }

    private JsonObject typeSet(String lang, String kind, String idKey) {
        JsonObject all = types.getAsJsonObject(kind);
        JsonArray list = new JsonArray();
        int id = 0;
        for (JsonElement label : all.getAsJsonArray(all.has(lang) ? lang : "en")) {
            JsonObject t = new JsonObject();
            t.addProperty(idKey, ++id);
            t.addProperty("value", label.getAsString());
            list.add(t);
        }
        JsonObject set = new JsonObject();
        set.addProperty("lang", lang);
        set.add("types", list);
        return set;
    }

    /** {lang, key: {current_page, last_page, per_page, total, data}}, PAGE_SIZE rows per page. */
    private static JsonObject page(String lang, String key, Req r, List<JsonObject> rows, Function<JsonObject, JsonObject> out) {
        int page = Math.max(1, r.n("page"));
        List<JsonObject> slice = rows.subList(Math.min(rows.size(), (page - 1) * PAGE_SIZE), Math.min(rows.size(), page * PAGE_SIZE));
        JsonObject p = new JsonObject();
        p.addProperty("current_page", page);
        p.addProperty("last_page", Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        p.addProperty("per_page", PAGE_SIZE);
        p.addProperty("total", rows.size());
        p.add("data", array(slice.stream().map(out).collect(Collectors.toList())));
        return wrap(lang, key, p);
    }

    private static JsonObject wrap(String lang, String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("lang", lang);
        o.add(key, value);
        return o;
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }

    /** Makes every relative "*_url" absolute on this server ("files/a.png" → root + "files/a.png"). */
    private JsonElement absolute(JsonElement e) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(this::absolute);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                JsonElement v = entry.getValue();
                if (entry.getKey().endsWith("_url") && v.isJsonPrimitive()) {
                    String url = v.getAsString();
                    if (!url.isEmpty() && !url.startsWith("http")) entry.setValue(new JsonPrimitive(root + url.replaceFirst("^/+", "")));
                } else {
                    absolute(v);
                }
            }
        }
        return e;
    }

    // ---------------------------------------------------------------- small helpers

    private JsonObject book(int bid) {
        return found(find(books, "bid", bid));
    }

    private JsonObject writer(int wid) {
        return found(find(writers, "wid", wid));
    }

    private JsonObject user(int uid) {
        return found(find(users, "uid", uid));
    }

    private JsonObject chapter(Req r) {
        return found(first(chapters, c -> n(c, "bid") == r.ids[0] && n(c, "cid") == r.ids[1]));
    }

    private JsonObject review(Req r) {
        return found(first(reviews, v -> n(v, "bid") == r.ids[0] && n(v, "rid") == r.ids[1]));
    }

    private static JsonObject found(JsonObject o) {
        check(o != null, ERROR);
        return o;
    }

    private static void check(boolean ok, int code) {
        if (!ok) throw new Fail(code);
    }

    /** Sets each key whose form value is non-empty (absent and "" both mean "unchanged"). */
    private static JsonObject update(JsonObject o, Req r, String... keys) {
        for (String k : keys) {
            if (!r.p(k).isEmpty()) o.addProperty(k, k.equals("types") ? r.p(k).replace(" ", "") : r.p(k));
        }
        return o;
    }

    private static JsonObject find(List<JsonObject> rows, String key, int id) {
        return first(rows, o -> n(o, key) == id);
    }

    private static JsonObject first(List<JsonObject> rows, Predicate<JsonObject> p) {
        return rows.stream().filter(p).findFirst().orElse(null);
    }

    private static List<JsonObject> where(List<JsonObject> rows, Predicate<JsonObject> p) {
        return rows.stream().filter(p).collect(Collectors.toList());
    }

    private static List<JsonObject> newest(List<JsonObject> rows, String idKey) {
        List<JsonObject> list = new ArrayList<>(rows);
        list.sort(Comparator.comparingInt((JsonObject o) -> n(o, idKey)).reversed());
        return list;
    }

    private static int nextId(List<JsonObject> rows, String key) {
        return rows.stream().mapToInt(o -> n(o, key)).max().orElse(0) + 1;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int n(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }
}

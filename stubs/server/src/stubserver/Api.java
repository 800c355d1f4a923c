// Part of the stand-in for the app's backend (see StubServer): the JSON API's requests and the
// users' state, kept in memory.
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Catalogue.Song;

/**
 * The JSON API (POST /, dispatched on ApiName) and all server state, kept in memory. Every public
 * entry is synchronized, so one request at a time sees the state.
 */
final class Api {

    /**
     * The Filter values that catalogueList accepts besides its fixed cases; initialStoreData also
     * sends one capped page for each of them, in this order.
     */
    static final List<String> CATEGORIES = Arrays.asList("Hits", "Oldies", "R_B_HipHop", "Classical & New Age",
            "Jazz & Blues", "New Age", "Entertainment", "Kids", "Holidays", "Games", "Accompaniment", "Anime");
    /**
     * Sent to the app by FeaturesControl; subscriberTransaction gives a year for a receipt whose
     * productId is "yearly_sub" and a month for anything else.
     */
    static final List<String> PRODUCT_IDS = Arrays.asList("monthly_sub", "yearly_sub");
    /**
     * Most songs that initialStoreData returns for each list.
     */
    private static final int STORE_PAGE = 40;
    /**
     * The notificationReason of the pick-songs notice shown to a user made by RegisterDevice.
     */
    private static final String WELCOME_REASON = "Welcome! Choose your free songs";
    private static final String DAY3_REASON = "You earned a free song!";

    /** A failed call: its code and "debug error reason". */
    static final class ApiError extends Exception {
        /**
         * 1 for bad or unknown input and 2 for a token that does not match its user; handle puts
         * it in the reply's "error code".
         */
        final int code;

        private static final long serialVersionUID = 1L;

        ApiError(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    /** A url-encoded form; repeated names keep every value in order. */
    static final class Form {
        final Map<String, List<String>> fields = new LinkedHashMap<>();

        /**
         * Pairs split on '&' and then at the first '=' only, so "a=1&&a=2&b" gives a=[1,2] and
         * b=[""]; empty pairs are skipped and a null body gives an empty form. URLDecoder also
         * turns '+' into a space.
         */
        static Form parse(String body) {
            Form f = new Form();
            if (body == null)
                return f;
            for (String pair : body.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                f.fields.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
            return f;
        }

        String get(String name) {
            List<String> l = fields.get(name);
            // The first value sent under the name, or null when it is absent; a stored list always
            // holds at least one value because parse only creates one when adding.
            return l == null ? null : l.get(0);
        }

        List<String> all(String name) {
            // A missing name yields a fresh empty list that is not stored in fields.
            return fields.getOrDefault(name, new ArrayList<>());
        }
    }

    /**
     * One user's record for one song: progress has one slot per entry of the song's complexity
     * list and keeps the best value reported, and lastPlayed holds a seq value, not a time.
     */
    private static final class Stats {
        final int[] progress;
        int plays;
        long lastPlayed;

        Stats(int levels) {
            progress = new int[levels];
        }
    }

    private static final class User {
        final int id;
        final String token;
        String email = "";
        /**
         * Null until the user signs up with a password; users created by a social login keep it
         * null, so they cannot use the password login.
         */
        String password;
        String fullName = "";
        int credits;
        /**
         * Songs the user may still add with purchaseType "bonus"; picksReason is the text of the
         * notice that offers them.
         */
        int freePicks;
        String picksReason = "";
        /**
         * Length of the run of consecutive local days with a visit; lastVisit is that local date
         * and only moves forward.
         */
        int visits;
        LocalDate lastVisit;
        LocalDate subExpiry;
        /**
         * The subExpiry value that was current when the user dismissed notice 5, so the expiry
         * notice shows once per expiry date.
         */
        LocalDate expiryAcked;
        LocalDate playDate;
        /**
         * Seconds played on playDate, a server day; reset when a request arrives on another day.
         */
        long playedSeconds;
        // songId -> order of addition
        final Map<Integer, Long> songbook = new LinkedHashMap<>();
        // songs the user has the right to; kept when removed from the songbook
        final Set<Integer> owned = new LinkedHashSet<>();
        // songs added as "premium": owned only while the subscription lasts
        final Set<Integer> viaSubscription = new LinkedHashSet<>();
        /**
         * Songs whose rewarded ad this user finished; addSongs lets them through as "free" even
         * when they have a price.
         */
        final Set<Integer> rewarded = new LinkedHashSet<>();
        final Map<Integer, Stats> stats = new HashMap<>();
        final Set<String> packageReceipts = new LinkedHashSet<>();
        final Set<String> transactions = new LinkedHashSet<>();

        User(int id, String token) {
            this.id = id;
            this.token = token;
        }
    }

    private final Catalogue cat;
    private final String base;
    private final int newUserCredits;
    private final int welcomeSongs;
    private final int limitMinutes;
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by user id in creation order, which is also the order byEmail scans.
     */
    private final Map<Integer, User> users = new LinkedHashMap<>();
    // deviceID -> its anonymous user
    private final Map<String, Integer> deviceUsers = new HashMap<>();
    // subscription receipt key -> expiry date
    private final Map<String, LocalDate> subscriptions = new HashMap<>();
    /**
     * Stored feedback entries; an entry equal to one already stored is not added again.
     */
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    // CSRF session id -> token
    private final Map<String, String> csrfSessions = new HashMap<>();
    private final List<String> resetRequests = new ArrayList<>();
    /**
     * Ids start at 1 and are never reused. seq is one counter for both songbook insertion order
     * and Stats.lastPlayed, so each new value is higher than every earlier one of either kind.
     */
    private int nextUserId = 1;
    private long seq;

    Api(Catalogue cat, String base, int newUserCredits, int welcomeSongs, int limitMinutes) {
        this.cat = cat;
        // Prefix for the picture and song URLs and the payment page URL in replies.
        this.base = base;
        this.newUserCredits = newUserCredits;
        // newUserCredits become every new user's downloadsLeft; welcomeSongs are the free picks
        // given only by RegisterDevice; limitMinutes is echoed by UpdatePlayTime.
        this.welcomeSongs = welcomeSongs;
        this.limitMinutes = limitMinutes;
    }

    synchronized Map<String, Object> handle(Form f, String authHeader) {
        try {
            // Each ApiError thrown below becomes an error reply carrying its code and reason;
            // other exceptions are not caught here. Successful replies carry error code 0.
            String api = f.get("ApiName");
            if (api == null)
                throw new ApiError(1, "no ApiName");
            switch (api) {
                case "RegisterDevice": return registerDevice(f);
                case "UpdateActivity": return updateActivity(f);
                case "SignUp": return signUp(f);
                case "LoginBasicUser": return login(f);
                case "CheckEmail": return checkEmail(f);
                case "ChangePassword": return changePassword(f, authHeader);
                case "SearchSongs": return searchSongs(f);
                case "InitialStoreData": return initialStoreData(f);
                case "AddSongs": return addSongs(f);
                case "RemoveSong": return removeSong(f);
                case "SubscriberTransaction": return subscriberTransaction(f);
                case "FeaturesControl": return featuresControl();
                case "UpdateSongDetails": return updateSongDetails(f);
                case "FingersData": return fingersData(f);
                case "RewardedCompleted": return rewardedCompleted(f);
                case "UpdatePlayTime": return updatePlayTime(f);
                case "FindSongBy": return findSongBy(f);
                case "UserFeedback": return userFeedback(f);
                case "TotalTransactions": return totalTransactions(f);
                case "Restore": return restore(f);
                case "UpdateNotification": return updateNotification(f);
                default: throw new ApiError(1, "unknown ApiName " + api);
            }
        } catch (ApiError e) {
            return error(e.code, e.getMessage());
        }
    }

    // ---- CSRF sessions and password resets

    /** Returns {session id, token}. */
    synchronized String[] newCsrfSession() {
        // 16 random bytes give a 32-character session id and 20 give a 40-character token.
        String[] s = {randomHex(16), randomHex(20)};
        csrfSessions.put(s[0], s[1]);
        return s;
    }

    synchronized boolean passwordReset(String sessionId, String token, String email) {
        // Succeeds only when the session id is known and the token equals the one issued for it;
        // the session is kept afterwards, and the email is queued whether or not any user has it.
        String expected = sessionId == null ? null : csrfSessions.get(sessionId);
        if (expected == null || !expected.equals(token))
            return false;
        resetRequests.add(normEmail(email));
        return true;
    }

    // ---- users

    private Map<String, Object> registerDevice(Form f) {
        String device = f.get("deviceID");
        // A device whose user is still anonymous gets that same user back; a device with no
        // deviceID gets a new user on every call and is not remembered.
        Integer known = device == null ? null : deviceUsers.get(device);
        User u = known == null ? null : users.get(known);
        // A device keeps its anonymous user until that user signs up.
        if (u == null || !u.email.isEmpty()) {
            // New users made here start with the welcome picks; a device whose user has signed up
            // is mapped to the fresh user from now on.
            u = newUser();
            u.freePicks = welcomeSongs;
            u.picksReason = WELCOME_REASON;
            if (device != null && !device.isEmpty())
                deviceUsers.put(device, u.id);
        }
        visit(u, f);
        return profileReply(u);
    }

    private Map<String, Object> updateActivity(Form f) throws ApiError {
        // Same reply as RegisterDevice, but an unknown user id and a wrong token both give code 2.
        User u = userOf(f.get("userID"));
        if (u == null || !u.token.equals(f.get("token")))
            throw new ApiError(2, "wrong token");
        visit(u, f);
        return profileReply(u);
    }

    private Map<String, Object> signUp(Form f) throws ApiError {
        // Only userID is checked here, not the token; the sign-up turns that (usually anonymous)
        // user into an account.
        User u = userOf(f.get("userID"));
        if (u == null)
            throw new ApiError(1, "no userID");
        String email = normEmail(f.get("userEmail"));
        String password = f.get("password");
        if (!email.contains("@"))
            throw new ApiError(1, "Invalid email");
        if (password == null || password.isEmpty())
            throw new ApiError(1, "Empty password");
        User other = byEmail(email);
        if (other != null && other != u)
            throw new ApiError(1, "Email already registered");
        // Signing up again with the user's own email is allowed and replaces the password and full
        // name.
        if (!u.email.isEmpty() && !u.email.equals(email))
            throw new ApiError(1, "User already has an account");
        u.email = email;
        u.password = password;
        u.fullName = f.get("fullname") == null ? "" : f.get("fullname").trim();
        return ok();
    }

    private Map<String, Object> login(Form f) throws ApiError {
        String email = normEmail(f.get("userEmail"));
        if (email.isEmpty())
            throw new ApiError(1, "Missing email");
        User u = byEmail(email);
        // Any non-empty googleToken or token takes the social path; the password is then not
        // checked at all.
        if (notEmpty(f.get("googleToken")) || notEmpty(f.get("token"))) {
            // Social tokens can't be checked offline: any non-empty one is accepted.
            if (u == null) {
                u = newUser();
                u.email = email;
                u.fullName = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
                visit(u, f);
            }
        } else {
            if (u == null)
                throw new ApiError(1, "Email not registered");
            // A user with no password, whether anonymous or social-only, always fails here.
            if (u.password == null || !u.password.equals(f.get("password")))
                throw new ApiError(1, "Wrong password");
        }
        return profileReply(u);
    }

    private Map<String, Object> checkEmail(Form f) throws ApiError {
        if (byEmail(normEmail(f.get("email"))) == null)
            throw new ApiError(1, "Email not registered");
        return ok();
    }

    private Map<String, Object> changePassword(Form f, String authHeader) throws ApiError {
        // auth runs first, so a wrong token answers code 2 before the header is checked; the
        // header must be the lowercase hex SHA-512 of the deviceID sent in the form.
        User u = auth(f);
        String device = f.get("deviceID");
        if (device == null || authHeader == null || !authHeader.equals(sha512(device)))
            throw new ApiError(1, "Bad auth header");
        String password = f.get("NewPass");
        if (password == null || password.isEmpty())
            throw new ApiError(1, "Empty password");
        if (u.email.isEmpty())
            throw new ApiError(1, "Not a registered user");
        u.password = password;
        return ok();
    }

    private User newUser() {
        // Starts with the configured credits and no free picks; the token is 32 hex characters.
        User u = new User(nextUserId++, randomHex(16));
        u.credits = newUserCredits;
        users.put(u.id, u);
        return u;
    }

    /** consecutiveVisits counts the user's local days in a row; reaching 3 earns one free pick. */
    private void visit(User u, Form f) {
        // Trace, with lastVisit Monday: a visit on Tuesday raises visits by one, on Wednesday or
        // later resets it to 1, and another visit on Monday, or an earlier day reached through a
        // different time_offset, changes nothing.
        LocalDate day = localDay(f.get("time_offset"));
        if (u.lastVisit == null || day.isAfter(u.lastVisit.plusDays(1))) {
            u.visits = 1;
        } else if (day.equals(u.lastVisit.plusDays(1))) {
            u.visits++;
            // Only the step to exactly 3 gives a pick, so days 4 and on give none until the streak
            // restarts; active subscribers get none. The reason text switches only when no picks
            // were pending.
            if (u.visits == 3 && !subscriber(u)) {
                if (u.freePicks == 0)
                    u.picksReason = DAY3_REASON;
                u.freePicks++;
            }
        }
        if (u.lastVisit == null || day.isAfter(u.lastVisit))
            u.lastVisit = day;
    }

    private Map<String, Object> profileReply(User u) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", u.id);
        p.put("email", u.email);
        p.put("fullName", u.fullName);
        p.put("image", "");
        // status is "2" while the subscription runs and "1" otherwise; deafultUser is "1" while
        // the user has no password.
        p.put("status", subscriber(u) ? "2" : "1");
        p.put("deafultUser", u.password != null ? "0" : "1");
        p.put("day3Popup", subscriber(u) ? 0 : 1);
        p.put("userStats", map("consecutiveVisits", u.visits));
        // ISO date such as "2025-01-31", or empty when the user never subscribed.
        p.put("premiumExpiration", u.subExpiry == null ? "" : u.subExpiry.toString());
        Map<String, Object> r = ok();
        r.put("UserProfile", list(p));
        r.put("loginToken", u.token);
        r.put("downloadsLeft", u.credits);
        r.put("notifications", notifications(u));
        r.put("experiment", list(map("type", "a", "exp_payment_url", "")));
        return r;
    }

    private List<Object> notifications(User u) {
        List<Object> l = new ArrayList<>();
        if (u.freePicks > 0) {
            // Type-1 notice while picks remain, titled e.g. "Pick 1 song" or "Pick 3 songs".
            Map<String, Object> n = map("notificationID", "1", "notificationType", "1",
                    "notificationReason", u.picksReason,
                    "notificationTitle", "Pick " + u.freePicks + (u.freePicks == 1 ? " song" : " songs"));
            n.put("notificationData", list(map("numberOfSongAvailable", String.valueOf(u.freePicks))));
            l.add(n);
        }
        // The expiry notice appears only after subExpiry has passed and until the user dismisses
        // it for that same date; a later expiry brings it back once that one passes.
        if (u.subExpiry != null && LocalDate.now().isAfter(u.subExpiry) && !u.subExpiry.equals(u.expiryAcked))
            l.add(map("notificationID", "5", "notificationType", "2",
                    "notificationReason", "Your subscription has expired", "notificationTitle", "Subscription expired"));
        return l;
    }

    private Map<String, Object> updateNotification(Form f) throws ApiError {
        User u = auth(f);
        String id = f.get("noteId");
        // Note 5 records the current expiry as seen; note 1 throws away all pending picks. Other
        // ids change nothing and still answer success.
        if ("5".equals(id))
            u.expiryAcked = u.subExpiry;
        else if ("1".equals(id))
            u.freePicks = 0;
        return ok();
    }

    // ---- songs

    private Map<String, Object> searchSongs(Form f) throws ApiError {
        User u = auth(f);
        String filter = f.get("Filter");
        // Both limits default when blank; a non-numeric or negative value is rejected, and max has
        // no upper bound.
        int position = intParam(f, "Position", 0);
        int max = intParam(f, "MaxNumber", Integer.MAX_VALUE);
        Map<String, Object> r = ok();
        if ("purchased".equals(filter)) {
            // The songbook is paged with its own Sorting and ignores allowPurchased.
            r.put("songs", page(songbook(u, f.get("Sorting")), position, max, u));
            return r;
        }
        List<Song> l = catalogueList(filter, f.get("SearchPharse"));
        // allowPurchased=0 hides songs already in the songbook, preview ones included.
        if ("0".equals(f.get("allowPurchased")))
            l.removeIf(s -> u.songbook.containsKey(s.id));
        // Past the end of a later page: no "songs" key at all.
        if (position > 0 && position >= l.size())
            return r;
        r.put("songs", page(l, position, max, u));
        return r;
    }

    private Map<String, Object> initialStoreData(Form f) throws ApiError {
        User u = auth(f);
        // Lists come in this order: new, popular, free, each category, abc, top; each leaves out
        // the user's songbook and holds at most STORE_PAGE songs.
        List<String> keys = new ArrayList<>(Arrays.asList("new", "popular", "free"));
        keys.addAll(CATEGORIES);
        keys.add("abc");
        keys.add("top");
        Map<String, Object> songs = new LinkedHashMap<>();
        for (String k : keys) {
            List<Song> l = catalogueList(k, null);
            l.removeIf(s -> u.songbook.containsKey(s.id));
            songs.put(k, page(l, 0, STORE_PAGE, u));
        }
        Map<String, Object> r = ok();
        r.put("songs", songs);
        return r;
    }

    /** Catalogue songs for a Filter other than "purchased", in the filter's own order. */
    private List<Song> catalogueList(String filter, String phrase) throws ApiError {
        // Copies are returned, so callers' removeIf never changes the catalogue's own lists. new,
        // popular/top and popup keep the catalogue's order, free and categories keep cat.songs
        // order, and abc, free-text and browse-by-letter are sorted by BY_NAME.
        if (filter == null)
            throw new ApiError(1, "no Filter");
        List<Song> l = new ArrayList<>();
        String p = phrase == null ? "" : phrase.trim().toLowerCase();
        switch (filter) {
            case "new":
                return new ArrayList<>(cat.newest);
            case "popular":
            case "top":
                return new ArrayList<>(cat.popular);
            case "popup":
                return new ArrayList<>(cat.popup);
            case "free":
                for (Song s : cat.songs)
                    if (s.isFree())
                        l.add(s);
                return l;
            case "abc":
                l.addAll(cat.songs);
                break;
            case "free-text":
                for (Song s : cat.songs)
                    if (!p.isEmpty() && (s.name.toLowerCase().contains(p) || s.artist.toLowerCase().contains(p)))
                        l.add(s);
                break;
            case "browse-by-letter":
                for (Song s : cat.songs) {
                    char c = Character.toLowerCase(s.name.charAt(0));
                    // Phrase "1" picks names starting with a non-letter; otherwise only the
                    // phrase's first character counts, so "be" lists every name starting with "B"
                    // or "b".
                    if (p.equals("1") ? !Character.isLetter(c) : p.length() > 0 && c == p.charAt(0))
                        l.add(s);
                }
                break;
            default:
                if (!CATEGORIES.contains(filter))
                    throw new ApiError(1, "unknown Filter " + filter);
                for (Song s : cat.songs)
                    if (s.categories.contains(filter))
                        l.add(s);
                return l;
        }
        l.sort(BY_NAME);
        return l;
    }

    /**
     * Case-insensitive by name, ties broken by artist.
     */
    private static final Comparator<Song> BY_NAME = Comparator.<Song, String>comparing(s -> s.name.toLowerCase())
            .thenComparing(s -> s.artist.toLowerCase());

    private List<Song> songbook(User u, String sorting) {
        List<Song> l = new ArrayList<>();
        for (int id : u.songbook.keySet())
            l.add(cat.song(id));
        // Negated insertion order puts the newest addition first.
        Comparator<Song> recent = Comparator.comparingLong(s -> -u.songbook.get(s.id));
        if ("artist".equals(sorting)) {
            l.sort(Comparator.<Song, String>comparing(s -> s.artist.toLowerCase()).thenComparing(s -> s.name.toLowerCase()));
        } else if ("played".equals(sorting)) {
            // Most plays first, then the most recently played, then the most recently added; e.g.
            // songs with 3, 3 and 0 plays come as the later-played 3, the other 3, then 0.
            l.sort(Comparator.<Song>comparingInt(s -> -plays(u, s)).thenComparingLong(s -> -lastPlayed(u, s)).thenComparing(recent));
        } else {
            l.sort(recent);
        }
        return l;
    }

    private static int plays(User u, Song s) {
        Stats st = u.stats.get(s.id);
        return st == null ? 0 : st.plays;
    }

    private static long lastPlayed(User u, Song s) {
        Stats st = u.stats.get(s.id);
        return st == null ? 0 : st.lastPlayed;
    }

    private List<Object> page(List<Song> l, int position, int max, User u) {
        List<Object> out = new ArrayList<>();
        // Up to max songs starting at position; a position past the end gives an empty list.
        for (int k = position; k < l.size() && out.size() < max; k++)
            out.add(songJson(l.get(k), u));
        return out;
    }

    private Map<String, Object> songJson(Song s, User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("Name", s.name);
        m.put("Artist", s.artist);
        m.put("Picture URL", base + "/images/" + s.id + ".png");
        m.put("songLength", s.length);
        m.put("songPrice", s.price);
        m.put("purchaseStatus", purchaseStatus(u, s));
        m.put("songNotif", s.notif);
        m.put("key", s.key);
        m.put("complexity", new ArrayList<Object>(s.complexity));
        m.put("Rating", s.rating);
        // progress per level, aligned with complexity
        List<Object> progress = new ArrayList<>();
        // u may be null (FindSongBy without a valid token): then purchaseStatus is 0, every
        // progress entry 0 and rewarded 0.
        Stats st = u == null ? null : u.stats.get(s.id);
        // One entry per complexity level, in the same order, taken from the best progress stored
        // for that level.
        for (int k = 0; k < s.complexity.size(); k++)
            progress.add(st == null ? 0 : st.progress[k]);
        m.put("userProgress", progress);
        m.put("songCategories", new ArrayList<Object>(s.categories));
        m.put("rewarded", u != null && u.rewarded.contains(s.id) ? 1 : 0);
        m.put("url", base + "/song/" + s.id);
        return m;
    }

    /** 0 not in the songbook, 1 preview, 2 owned. */
    private static int purchaseStatus(User u, Song s) {
        if (u == null || !u.songbook.containsKey(s.id))
            return 0;
        // Owned songs always give 2; subscription songs give 2 only while the subscription runs
        // and fall back to 1 after it, while staying in the songbook.
        return u.owned.contains(s.id) || (u.viaSubscription.contains(s.id) && subscriber(u)) ? 2 : 1;
    }

    private Map<String, Object> addSongs(Form f) throws ApiError {
        User u = auth(f);
        // Unknown ids throw here, and every check in the switch comes before any change, so a
        // rejected call leaves the user as it was.
        List<Song> songs = songList(f.get("songId"));
        if (songs.isEmpty())
            throw new ApiError(1, "no songId");
        String type = f.get("purchaseType") == null ? "" : f.get("purchaseType");
        // songs this call would newly own; owned ones never cost again
        Set<Integer> fresh = new LinkedHashSet<>();
        for (Song s : songs)
            if (!u.owned.contains(s.id))
                fresh.add(s.id);
        // where the songs' right goes; none for a preview
        Set<Integer> rights = u.owned;
        switch (type) {
            case "preview":
                // A preview puts songs in the songbook without any right, so they show status 1
                // unless already owned.
                rights = null;
                break;
            case "free":
                // a paid song counts as free once this user's rewarded ad unlocked it
                for (int id : fresh)
                    if (!cat.song(id).isFree() && !u.rewarded.contains(id))
                        throw new ApiError(1, "Song " + id + " is not free");
                break;
            case "premium":
                // When every song is already owned, no subscription is needed.
                if (!fresh.isEmpty() && !subscriber(u))
                    throw new ApiError(1, "Not a subscriber");
                rights = u.viaSubscription;
                break;
            case "packageitem":
                if (fresh.size() > u.credits)
                    throw new ApiError(1, "No free credits left");
                u.credits -= fresh.size();
                break;
            case "bonus":
                if (fresh.size() > u.freePicks)
                    throw new ApiError(1, "No free songs left");
                if (!fresh.isEmpty()) {
                    // the picks are used up, and the visit streak starts again (as the app shows)
                    u.freePicks = 0;
                    u.visits = 1;
                }
                break;
            case "package":
                String receipt = f.get("purchaseReceipt");
                if (receipt == null || receipt.isEmpty())
                    throw new ApiError(1, "Missing purchaseReceipt");
                // The receipt is stored but not checked; the songs go to owned.
                u.packageReceipts.add(receiptKey(receipt));
                break;
            default:
                throw new ApiError(1, "Unknown purchaseType " + type);
        }
        List<Object> out = new ArrayList<>();
        for (Song s : songs) {
            if (rights != null)
                rights.add(s.id);
            // A song already in the songbook keeps its old order value, so adding it again does
            // not move it to the top.
            if (!u.songbook.containsKey(s.id))
                u.songbook.put(s.id, ++seq);
        }
        // Built after all songs are added, so each status reflects this call.
        for (Song s : songs)
            out.add(songJson(s, u));
        Map<String, Object> r = ok();
        r.put("songs", out);
        return r;
    }

    private Map<String, Object> removeSong(Form f) throws ApiError {
        User u = auth(f);
        // Accepts songId or, failing that, songs as a comma list; ids not in the songbook are
        // ignored. Rights stay in owned, so adding a removed song again costs nothing.
        String ids = f.get("songId") != null ? f.get("songId") : f.get("songs");
        if (ids == null)
            throw new ApiError(1, "no songId");
        List<Integer> l = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty())
                continue;
            try {
                l.add(Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                throw new ApiError(1, "Bad songId " + id);
            }
        }
        for (int id : l)
            u.songbook.remove(id);
        return ok();
    }

    private Map<String, Object> updateSongDetails(Form f) throws ApiError {
        User u = auth(f);
        Song s = songOf(f.get("songId"));
        Stats st = u.stats.computeIfAbsent(s.id, k -> new Stats(s.complexity.size()));
        // Every call counts a play and stamps lastPlayed, even one with no valid level.
        st.plays++;
        st.lastPlayed = ++seq;
        // The level is looked up by value in the complexity list: complexity [1, 3, 5] with level
        // 3 writes slot 1; a missing or unlisted level gives -1 and no progress is stored.
        int level = s.complexity.indexOf(parseInt(f.get("level"), -1));
        Integer progress = parseInt(f.get("userProgress"), null);
        // Progress only rises: a report of 40 after a stored 70 keeps 70.
        if (level >= 0 && progress != null)
            st.progress[level] = Math.max(st.progress[level], progress);
        return ok();
    }

    private Map<String, Object> rewardedCompleted(Form f) throws ApiError {
        User u = auth(f);
        // Adding the same song again changes nothing.
        u.rewarded.add(songOf(f.get("songId")).id);
        return ok();
    }

    private Map<String, Object> fingersData(Form f) throws ApiError {
        // Needs no token; a missing parameter reaches cat.fingers as the text "null" because of
        // String.valueOf.
        List<Object> l = cat.fingers(String.valueOf(f.get("songId")).trim(), String.valueOf(f.get("complexity")).trim());
        if (l == null)
            throw new ApiError(1, "Unknown song or complexity");
        Map<String, Object> r = ok();
        r.put("FingersData", l);
        return r;
    }

    /**
     * The last run of digits followed only by non-digits up to the end: ".../song/42" and "song
     * 42?x" both give 42, and "a1b2c" gives 2.
     */
    private static final Pattern TRAILING_ID = Pattern.compile("(\\d+)\\D*$");

    private Map<String, Object> findSongBy(Form f) throws ApiError {
        String input = f.get("input");
        Matcher m = TRAILING_ID.matcher(input == null ? "" : input);
        if (!m.find())
            throw new ApiError(1, "Song not found");
        Song s = songOf(m.group(1));
        Map<String, Object> r = ok();
        // Needs no token; the user-specific fields are filled only when userID and token match.
        r.put("songs", list(songJson(s, optUser(f))));
        return r;
    }

    // ---- time limit, features, feedback

    private Map<String, Object> updatePlayTime(Form f) throws ApiError {
        User u = auth(f);
        long seconds;
        try {
            String t = f.get("time_played");
            // Fractions are cut off, so "12.9" adds 12 seconds; zero or negative values add
            // nothing.
            seconds = t == null || t.trim().isEmpty() ? 0 : (long) Double.parseDouble(t.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(1, "Bad time_played");
        }
        LocalDate today = LocalDate.now();
        if (!today.equals(u.playDate)) {
            u.playDate = today;
            u.playedSeconds = 0;
        }
        // Time reported for an earlier server day is not added to today's total.
        String date = f.get("update_date");
        // A missing or empty update_date counts as today; the reply's update_date is the server
        // date for the app to send back.
        if (seconds > 0 && (date == null || date.isEmpty() || date.equals(today.toString())))
            u.playedSeconds += seconds;
        Map<String, Object> r = ok();
        r.put("limitMinutes", limitMinutes);
        r.put("playedSeconds", u.playedSeconds);
        r.put("update_date", today.toString());
        return r;
    }

    private Map<String, Object> featuresControl() {
        Map<String, Object> r = ok();
        // Needs no token.
        r.put("features", map("payment_page_url", base + "/pay", "product_ids", new ArrayList<Object>(PRODUCT_IDS)));
        return r;
    }

    private Map<String, Object> userFeedback(Form f) throws ApiError {
        // Anonymous feedback is accepted; every "name" value sent is kept in order.
        User u = optUser(f);
        String description = f.get("description");
        if (description == null || description.trim().isEmpty())
            throw new ApiError(1, "Empty message");
        Map<String, Object> m = map("userID", u == null ? "" : String.valueOf(u.id), "subject", nz(f.get("subject")));
        m.put("name", new ArrayList<Object>(f.all("name")));
        m.put("email", nz(f.get("email")));
        m.put("description", description);
        if (!feedback.contains(m))
            feedback.add(m);
        return ok();
    }

    // ---- purchases

    private Map<String, Object> subscriberTransaction(Form f) throws ApiError {
        User u = auth(f);
        String receipt = f.get("purchaseReceipt");
        if (receipt == null || receipt.isEmpty())
            throw new ApiError(1, "Missing purchaseReceipt");
        String key = receiptKey(receipt);
        // A receipt's expiry is fixed the first time the server sees it; sending it again, by this
        // user or another, reuses that date instead of extending it.
        LocalDate expiry = subscriptions.get(key);
        if (expiry == null) {
            // runs from the day the server first sees the receipt
            Object o = tryParse(receipt);
            // Text that does not parse to a JSON object with productId "yearly_sub" counts as
            // monthly.
            boolean yearly = o instanceof Map && "yearly_sub".equals(((Map<?, ?>) o).get("productId"));
            expiry = yearly ? LocalDate.now().plusYears(1) : LocalDate.now().plusMonths(1);
            subscriptions.put(key, expiry);
        }
        // Every user who sends the same receipt gets the same expiry, and grant never shortens one
        // already held.
        grant(u, expiry);
        return ok();
    }

    private Map<String, Object> restore(Form f) throws ApiError {
        User u = auth(f);
        String t = f.get("Transactions");
        List<Object> items = new ArrayList<>();
        if (t != null && !t.trim().isEmpty()) {
            // Transactions is a JSON list or a single item; anything that does not parse is
            // rejected.
            Object o = tryParse(t);
            if (o == null)
                throw new ApiError(1, "Bad Transactions");
            if (o instanceof List)
                items.addAll((List<?>) o);
            else
                items.add(o);
        }
        Set<String> restored = new LinkedHashSet<>();
        for (Object it : items) {
            String key = receiptKey(it);
            LocalDate expiry = subscriptions.get(key);
            // Only receipts already seen by subscriberTransaction and not yet expired are granted;
            // "restored" counts distinct receipt keys, so a receipt listed twice counts once.
            if (expiry != null && !LocalDate.now().isAfter(expiry)) {
                restored.add(key);
                grant(u, expiry);
            }
        }
        Map<String, Object> r = ok();
        r.put("restored", restored.size());
        return r;
    }

    private Map<String, Object> totalTransactions(Form f) throws ApiError {
        User u = auth(f);
        String t = f.get("Transactions");
        // Stored as raw text; the same text is kept once.
        if (t != null)
            u.transactions.add(t);
        return ok();
    }

    private static void grant(User u, LocalDate expiry) {
        // Keeps the later of the two dates.
        if (u.subExpiry == null || expiry.isAfter(u.subExpiry))
            u.subExpiry = expiry;
    }

    private static boolean subscriber(User u) {
        // Active through the expiry day itself, by the server's date.
        return u.subExpiry != null && !LocalDate.now().isAfter(u.subExpiry);
    }

    /** A receipt (JSON text or object) is known by its purchaseToken, else orderId, else its text. */
    private static String receiptKey(Object receipt) {
        // E.g. '{"purchaseToken":"t1"}' gives "token:t1", '{"orderId":"o1"}' gives "order:o1", and
        // "abc", which does not parse, gives "text:abc"; JSON that parses to something other than
        // an object is also keyed by its original text.
        Object o = receipt instanceof String ? tryParse((String) receipt) : receipt;
        if (o instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) o;
            if (m.get("purchaseToken") instanceof String)
                return "token:" + m.get("purchaseToken");
            if (m.get("orderId") instanceof String)
                return "order:" + m.get("orderId");
            return "json:" + Json.write(o);
        }
        return receipt instanceof String ? "text:" + receipt : "json:" + Json.write(receipt);
    }

    private static Object tryParse(String text) {
        try {
            // A parse failure gives null instead of an exception.
            return Json.parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- helpers

    private User auth(Form f) throws ApiError {
        // A missing or non-numeric userID, or an unknown one, gives code 1; a missing or different
        // token gives code 2.
        User u = userOf(f.get("userID"));
        if (u == null)
            throw new ApiError(1, "no userID");
        if (!u.token.equals(f.get("token")))
            throw new ApiError(2, "wrong token");
        return u;
    }

    private User optUser(Form f) {
        User u = userOf(f.get("userID"));
        // Like auth, but a bad id or token yields null instead of an error.
        return u != null && u.token.equals(f.get("token")) ? u : null;
    }

    private User userOf(String id) {
        // A missing or non-numeric id gives null.
        Integer n = parseInt(id, null);
        return n == null ? null : users.get(n);
    }

    private User byEmail(String email) {
        // Expects an already normalised email; the empty email of anonymous users never matches.
        // Scans every user.
        if (email.isEmpty())
            return null;
        for (User u : users.values())
            if (u.email.equals(email))
                return u;
        return null;
    }

    private Song songOf(String id) throws ApiError {
        // Surrounding spaces are allowed because parseInt trims; a missing, non-numeric or unknown
        // id gives code 1.
        Integer n = parseInt(id, null);
        Song s = n == null ? null : cat.song(n);
        if (s == null)
            throw new ApiError(1, "Unknown song " + id);
        return s;
    }

    private List<Song> songList(String ids) throws ApiError {
        List<Song> l = new ArrayList<>();
        if (ids == null)
            return l;
        // Blank entries are skipped and repeats are kept, so "3,,3" gives song 3 twice; addSongs
        // charges it once through its fresh set.
        for (String id : ids.split(","))
            if (!id.trim().isEmpty())
                l.add(songOf(id));
        return l;
    }

    private static int intParam(Form f, String name, int def) throws ApiError {
        String v = f.get(name);
        // Blank gives def; non-numeric or negative values are errors.
        if (v == null || v.trim().isEmpty())
            return def;
        Integer n = parseInt(v, null);
        if (n == null || n < 0)
            throw new ApiError(1, "Bad " + name);
        return n;
    }

    private static Integer parseInt(String v, Integer def) {
        try {
            // Trims first; null or unparsable text gives def, which may itself be null.
            return v == null ? def : Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The user's local date, from time_offset (seconds east of UTC); the server's when absent. */
    private static LocalDate localDay(String timeOffset) {
        Integer off = parseInt(timeOffset, null);
        // Offsets outside ±18 hours, ZoneOffset's range, fall back to the server's date; e.g.
        // 19800 gives the date at UTC+05:30.
        if (off == null || Math.abs(off) > 18 * 3600)
            return LocalDate.now();
        return LocalDate.ofInstant(Instant.now(), ZoneOffset.ofTotalSeconds(off));
    }

    private static String normEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase();
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private String randomHex(int bytes) {
        // Two lowercase hex characters per byte.
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String sha512(String s) {
        try {
            // 128 lowercase hex characters.
            return hex(MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static Map<String, Object> ok() {
        return error(0, null);
    }

    static Map<String, Object> error(int code, String reason) {
        // Reply shape {"error": {"error code": n, "debug error reason": r}}, where the reason is
        // left out when null, as in ok().
        Map<String, Object> e = map("error code", code);
        if (reason != null)
            e.put("debug error reason", reason);
        return map("error", e);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments alternate key and value; keys must be Strings, and insertion order is kept for
        // the JSON output.
        for (int k = 0; k < kv.length; k += 2)
            m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static List<Object> list(Object... items) {
        // A mutable copy, so callers may add to it.
        return new ArrayList<>(Arrays.asList(items));
    }
}

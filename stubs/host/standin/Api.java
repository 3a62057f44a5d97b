package standin;

import static standin.StandInServer.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The REST backend. Every request carries the signed common parameters (uid, access_token,
 * profile, sn); a wrong signature or an unknown or expired token is refused with 401.
 */
class Api implements StandInServer.Handler {
    private static final int PAGE_SIZE = 6;
    private final StandInServer server;
    private final State state;

    Api(StandInServer server) {
        this.server = server;
        this.state = server.state;
    }

    @Override
    public StandInServer.Reply handle(StandInServer.Request request) {
        int viewer = viewer(request);
        if (viewer == 0) {
            return StandInServer.Reply.json(401, map("code", 401, "message", "invalid token"));
        }
        switch (request.path) {
            case "resources/rand":
                return StandInServer.Reply.ok(map("data", randomPoems(request.intParam("limit", 6))));
            case "resources/inCategoryTag":
                return categoryPoems(request.intParam("id", 0), request.intParam("limit", 6));
            case "works/recommend":
                return recommendedWorks(viewer, request.intParam("page", 0));
            case "works/user":
                return StandInServer.Reply.ok(personalInfo(viewer, request.intParam("target_uid", 0)));
            case "follow":
            case "unfollow":
                return follow(viewer, request.intParam("follow_uid", 0), request.path.equals("follow"));
            case "work/content":
                return content(request.intParam("resource_id", 0));
            case "work":
                return upload(viewer, request);
            case "works/fast/week":
                return weekRank(viewer, request.intParam("gradeId", 0));
            case "work/detail":
                return detail(viewer, request.intParam("work_id", 0));
            case "work/listen":
            case "work/like":
            case "work/unlike":
            case "work/comment":
            case "work/comment/stat":
                return workAction(viewer, request);
            case "resource/ranking":
                return ranking(viewer, request.intParam("resource_id", 0), 7);
            case "resource/ranking/year":
                return ranking(viewer, request.intParam("resource_id", 0), 365);
            default:
                return StandInServer.Reply.json(404, map("code", 404, "message", "no " + request.path));
        }
    }

    /** The uid whose token and signature the request carries, or 0. */
    private int viewer(StandInServer.Request request) {
        State.Token token = state.accessTokens.get(request.param("access_token"));
        int uid = request.intParam("uid", 0);
        if (token == null || token.uid != uid || token.expire < System.currentTimeMillis() / 1000) {
            return 0;
        }
        String sn = Passport.md5(uid + "" + state.app.appid + "pad" + state.app.secret + request.param("profile"));
        return sn.equals(request.param("sn")) ? uid : 0;
    }

    private List<Object> randomPoems(int limit) {
        List<State.Poem> poems = new ArrayList<>(state.poems);
        Collections.shuffle(poems);
        List<Object> list = new ArrayList<>();
        for (State.Poem poem : poems.subList(0, Math.min(limit, poems.size()))) list.add(resource(poem));
        return list;
    }

    private StandInServer.Reply categoryPoems(int category, int limit) {
        Map<Integer, List<Object>> byAuthor = new LinkedHashMap<>();
        for (State.Poem poem : state.poems) {
            if (poem.category != category) continue;
            byAuthor.computeIfAbsent(poem.author_id, a -> new ArrayList<>()).add(resource(poem));
        }
        List<Object> groups = new ArrayList<>();
        for (Map.Entry<Integer, List<Object>> entry : byAuthor.entrySet()) {
            if (groups.size() == limit) break;
            State.Author author = state.author(entry.getKey());
            groups.add(map("author", map("name", author.name, "description", author.description),
                    "resources", entry.getValue()));
        }
        return StandInServer.Reply.ok(map("count", groups.size(), "data", groups));
    }

    /** All works, newest first, PAGE_SIZE a page from page 0; past the last page, code 10001. */
    private StandInServer.Reply recommendedWorks(int viewer, int page) {
        List<State.Work> works = new ArrayList<>(state.works);
        works.sort(Comparator.comparingLong((State.Work w) -> w.created).reversed());
        int from = page * PAGE_SIZE;
        if (from > 0 && from >= works.size()) {
            return StandInServer.Reply.ok(map("code", 10001, "message", "no more", "data", new ArrayList<>()));
        }
        List<Object> data = new ArrayList<>();
        for (State.Work work : works.subList(from, Math.min(from + PAGE_SIZE, works.size()))) {
            data.add(work(viewer, work));
        }
        return StandInServer.Reply.ok(map("code", 200, "message", "ok", "data", data));
    }

    private Map<String, Object> personalInfo(int viewer, int target) {
        State.User user = state.user(target);
        List<Object> works = new ArrayList<>();
        for (State.Work work : state.works) if (work.uid == target) works.add(work(viewer, work));
        return map("followed", state.follows(viewer, target),
                "user", map("follow_num", state.followed(target), "follower_num", state.followers(target),
                        "profile", profile(user)),
                "works", works);
    }

    private StandInServer.Reply follow(int viewer, int target, boolean follow) {
        if (state.user(target) == null || target == viewer) {
            return StandInServer.Reply.json(400, map("code", 400, "message", "cannot follow " + target));
        }
        if (follow) {
            state.following.add(viewer + ":" + target);
        } else {
            state.following.remove(viewer + ":" + target);
        }
        return StandInServer.Reply.ok(personalInfo(viewer, target));
    }

    /** The poem's works of the last days, most liked first. */
    private StandInServer.Reply ranking(int viewer, int resourceId, int days) {
        State.Poem poem = state.poem(resourceId);
        if (poem == null) {
            return StandInServer.Reply.json(404, map("code", 404, "message", "no resource " + resourceId));
        }
        long since = System.currentTimeMillis() - days * 86_400_000L;
        List<State.Work> works = new ArrayList<>();
        for (State.Work work : state.works) {
            if (work.resource_id == resourceId && work.created >= since) works.add(work);
        }
        works.sort(Comparator.comparingInt((State.Work w) -> state.likes(w)).reversed()
                .thenComparing(Comparator.comparingInt((State.Work w) -> w.listen).reversed()));
        List<Object> rankings = new ArrayList<>();
        Object mine = null;
        for (int i = 0; i < works.size(); i++) {
            State.Work work = works.get(i);
            State.User user = state.user(work.uid);
            rankings.add(map("work_id", work.work_id, "uid", work.uid, "resource_id", work.resource_id,
                    "listen", work.listen, "like", state.likes(work), "ranking", i + 1,
                    "liked", state.likedBy(viewer, work), "audio_href", audio(work),
                    "realname", user.realname, "platform", "pad", "avatar", state.avatar(work.uid)));
            if (work.uid == viewer && mine == null) {
                mine = map("work_id", work.work_id, "listen", work.listen, "like", state.likes(work),
                        "ranking", i + 1, "audio_href", audio(work));
            }
        }
        Map<String, Object> body = map("rankings", rankings, "resource", poetryResource(poem));
        if (mine != null) body.put("my_work", mine);
        return StandInServer.Reply.ok(body);
    }

    private StandInServer.Reply content(int resourceId) {
        State.Poem poem = state.poem(resourceId);
        if (poem == null) {
            return StandInServer.Reply.json(404, map("code", 404, "message", "no resource " + resourceId));
        }
        String reading = State.reading(poem);
        return StandInServer.Reply.ok(map("code", 200, "message", "ok", "title", poem.title,
                "author", state.author(poem.author_id).name, "content", poem.content,
                "cover_l", cover(poem, "l"), "cover_s", cover(poem, "s"), "reading", reading,
                "hasReading", !reading.isEmpty(), "words", State.words(poem), "second", poem.second));
    }

    private StandInServer.Reply detail(int viewer, int workId) {
        State.Work work = state.work(workId);
        if (work == null) {
            return StandInServer.Reply.json(404, map("code", 404, "message", "no work " + workId));
        }
        State.Poem poem = state.poem(work.resource_id);
        State.User user = state.user(work.uid);
        State.Comment mine = null;
        for (State.Comment c : state.comments(work)) if (c.uid == viewer) mine = c;
        String rating = rating(state.comments(work));
        return StandInServer.Reply.ok(map("author", state.author(poem.author_id).name, "avatar", state.avatar(user.uid),
                "calculate_score", (int) work.score, "city", user.city, "content", poem.content,
                "cover_l", cover(poem, "l"), "cover_s", cover(poem, "s"), "grade", user.gradeStr,
                "province", user.province, "rating", rating == null ? "" : rating, "reading", State.reading(poem),
                "realname", user.realname, "record", audio(work), "stat", mine == null ? "" : String.valueOf(mine.rating),
                "title", poem.title, "words", State.words(poem), "follow_num", state.followed(user.uid),
                "follower_num", state.followers(user.uid), "second", poem.second,
                "followed", state.follows(viewer, user.uid), "liked", state.likedBy(viewer, work),
                "has_record", mine != null));
    }

    /** The week's most listened works by children of the grade (1 is the first grade). */
    private StandInServer.Reply weekRank(int viewer, int gradeId) {
        long since = System.currentTimeMillis() - 7 * 86_400_000L;
        List<State.Work> works = new ArrayList<>();
        for (State.Work work : state.works) {
            if (work.created >= since && state.user(work.uid).grade + 1 == gradeId) works.add(work);
        }
        works.sort(Comparator.comparingInt((State.Work w) -> w.listen).reversed());
        List<Object> data = new ArrayList<>();
        for (State.Work work : works) data.add(work(viewer, work));
        return StandInServer.Reply.ok(map("data", data));
    }

    /** A new work: the child's recording of a poem, with its score. */
    private StandInServer.Reply upload(int viewer, StandInServer.Request request) {
        State.Poem poem = state.poem(request.intParam("resource_id", 0));
        byte[] audio = request.files.get("audio");
        if (poem == null || audio == null || audio.length <= 44) {
            return StandInServer.Reply.json(400, map("code", 400, "message", "no poem or no audio"));
        }
        State.Work work = new State.Work();
        synchronized (state) {
            work.work_id = state.works.stream().mapToInt(w -> w.work_id).max().orElse(0) + 1;
        }
        work.resource_id = poem.id;
        work.uid = viewer;
        work.created = System.currentTimeMillis();
        work.score = request.intParam("origin_score", 0);
        state.audio.put(work.work_id, audio);
        state.works.add(work);
        return StandInServer.Reply.ok(map("code", 200, "message", "ok", "work_id", work.work_id));
    }

    /** A listen, a like or its undoing, a rating (one to five) or the ratings' totals. */
    private StandInServer.Reply workAction(int viewer, StandInServer.Request request) {
        State.Work work = state.work(request.intParam("work_id", 0));
        if (work == null) {
            return StandInServer.Reply.json(404, map("code", 404, "message", "no work " + request.param("work_id")));
        }
        switch (request.path) {
            case "work/listen":
                work.listen++;
                break;
            case "work/like":
                state.liked.add(viewer + ":" + work.work_id);
                break;
            case "work/unlike":
                state.liked.remove(viewer + ":" + work.work_id);
                break;
            case "work/comment":
                int rating = request.intParam("rating", 0);
                if (rating < 1 || rating > 5 || work.uid == viewer) {
                    return StandInServer.Reply.json(400, map("code", 400, "message", "bad rating"));
                }
                state.comments.removeIf(c -> c.work_id == work.work_id && c.uid == viewer);
                State.Comment comment = new State.Comment();
                comment.work_id = work.work_id;
                comment.uid = viewer;
                comment.rating = rating;
                state.comments.add(comment);
                break;
            default:
                List<State.Comment> comments = state.comments(work);
                return StandInServer.Reply.ok(map("code", 200, "count", comments.size(), "rating", rating(comments)));
        }
        return StandInServer.Reply.ok(map("code", 200, "message", "ok"));
    }

    private Map<String, Object> resource(State.Poem poem) {
        return map("id", poem.id, "title", poem.title, "author_id", poem.author_id,
                "author_name", state.author(poem.author_id).name, "category_name", new String[]{"唐诗"},
                "cover_s", cover(poem, "s"), "content", poem.content, "read_num", readCount(poem),
                "words", State.words(poem));
    }

    private Map<String, Object> poetryResource(State.Poem poem) {
        String now = State.date(System.currentTimeMillis());
        return map("id", poem.id, "words", State.words(poem), "read_num", readCount(poem), "title", poem.title,
                "author", state.author(poem.author_id).name, "cover_l", cover(poem, "l"), "cover_s", cover(poem, "s"),
                "content", poem.content, "reading", State.reading(poem), "created_at", now, "updated_at", now);
    }

    private int readCount(State.Poem poem) {
        int count = 0;
        for (State.Work work : state.works) if (work.resource_id == poem.id) count++;
        return count;
    }

    private Map<String, Object> work(int viewer, State.Work work) {
        State.User user = state.user(work.uid);
        State.Poem poem = state.poem(work.resource_id);
        List<State.Comment> comments = state.comments(work);
        return map("work_id", work.work_id, "resource_id", work.resource_id, "uid", work.uid,
                "listen", work.listen, "like", state.likes(work), "comment", comments.size(),
                "platform", "pad", "audio_href", audio(work), "realname", user.realname,
                "avatar", state.avatar(work.uid), "grade", user.gradeStr, "province", user.province,
                "city", user.city, "resource_title", poem.title, "resource_cover", cover(poem, "s"),
                "created_at", State.date(work.created), "rating", rating(comments),
                "calculate_score", work.score, "liked", state.likedBy(viewer, work));
    }

    private Map<String, Object> profile(State.User user) {
        return map("platform", "pad", "uid", user.uid, "username", user.username, "realname", user.realname,
                "grade", user.gradeStr, "school", user.school, "avatar", state.avatar(user.uid), "province", user.province,
                "city", user.city, "district", user.district, "gender", user.gender);
    }

    /** The mean rating, one decimal, or null while unrated. */
    static String rating(List<State.Comment> comments) {
        if (comments.isEmpty()) return null;
        double sum = 0;
        for (State.Comment c : comments) sum += c.rating;
        return String.format("%.1f", sum / comments.size());
    }

    private String audio(State.Work work) {
        return state.url + "/res/works/" + work.work_id + ".mp3";
    }

    private static String cover(State.Poem poem, String size) {
        return "covers/" + poem.id + "_" + size + ".png";
    }
}

package standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in server's data: what the seed file (stubs/seed.json) holds, and what the app has
 * changed since (tokens, likes, follows, listens, comments, uploaded works).
 */
public class State {
    public App app;
    public List<Author> authors = new ArrayList<>();
    public List<Poem> poems = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Work> works = new CopyOnWriteArrayList<>();
    public List<int[]> likes = new ArrayList<>();
    public List<int[]> follows = new ArrayList<>();
    public List<Comment> comments = new CopyOnWriteArrayList<>();
    public List<Update> updates = new ArrayList<>();

    transient String url;
    public transient final Set<String> liked = ConcurrentHashMap.newKeySet();
    public transient final Set<String> following = ConcurrentHashMap.newKeySet();
    transient final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    transient final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
    /** Uploaded works' audio, by work id. */
    public transient final Map<Integer, byte[]> audio = new ConcurrentHashMap<>();

    public static class App {
        public int appid;
        public String secret;
    }

    public static class Author {
        public int id;
        public String name;
        public String description;
    }

    public static class Poem {
        public int id;
        public String title;
        public int author_id;
        public int category;
        public int second;
        public String content;
        public boolean hasReading = true;
    }

    public static class User {
        public int uid;
        public String username;
        public String realname;
        public String userauth;
        public boolean signedIn;
        public int grade;
        public String gradeStr;
        public String school;
        public String province;
        public String city;
        public String district;
        public int gender;
        public int[] birth;
        public List<Book> books = new ArrayList<>();
    }

    public static class Book {
        public int id;
        public int bookId;
        public String bookName;
        public int subject;
        public String edition;
        public String publisher;
        public String classId;
        public String className;
    }

    public static class Work {
        public int work_id;
        public int resource_id;
        public int uid;
        public int listen;
        /** Age in days at load time; created is computed from it. */
        public int days;
        public float score;
        transient long created;
    }

    public static class Comment {
        public int work_id;
        public int uid;
        public int rating;
    }

    public static class Update {
        @com.google.gson.annotations.SerializedName("package")
        public String pkg;
        public int versionCode;
    }

    public static class Token {
        final int uid;
        final long expire;

        Token(int uid, long expire) {
            this.uid = uid;
            this.expire = expire;
        }
    }

    public static Path seedFile() {
        Path here = Paths.get("stubs", "seed.json");
        return Files.exists(here) ? here : Paths.get(System.getProperty("standin.seed", "stubs/seed.json"));
    }

    static State load(String url) {
        try (Reader reader = new InputStreamReader(Files.newInputStream(seedFile()), StandardCharsets.UTF_8)) {
            State state = new Gson().fromJson(reader, State.class);
            state.url = url;
            long now = System.currentTimeMillis();
            for (Work work : state.works) {
                work.created = now - work.days * 86_400_000L;
            }
            for (int[] like : state.likes) state.liked.add(like[0] + ":" + like[1]);
            for (int[] follow : state.follows) state.following.add(follow[0] + ":" + follow[1]);
            return state;
        } catch (IOException e) {
            throw new IllegalStateException("seed file " + seedFile().toAbsolutePath(), e);
        }
    }

    public User signedIn() {
        for (User user : users) if (user.signedIn) return user;
        throw new IllegalStateException("no signed-in child in the seed");
    }

    User user(int uid) {
        for (User user : users) if (user.uid == uid) return user;
        return null;
    }

    Poem poem(int id) {
        for (Poem poem : poems) if (poem.id == id) return poem;
        return null;
    }

    Author author(int id) {
        for (Author author : authors) if (author.id == id) return author;
        return null;
    }

    Work work(int id) {
        for (Work work : works) if (work.work_id == id) return work;
        return null;
    }

    int likes(Work work) {
        int count = 0;
        for (String like : liked) if (like.endsWith(":" + work.work_id)) count++;
        return count;
    }

    boolean likedBy(int uid, Work work) {
        return liked.contains(uid + ":" + work.work_id);
    }

    boolean follows(int uid, int target) {
        return following.contains(uid + ":" + target);
    }

    int followers(int uid) {
        int count = 0;
        for (String f : following) if (f.endsWith(":" + uid)) count++;
        return count;
    }

    int followed(int uid) {
        int count = 0;
        for (String f : following) if (f.startsWith(uid + ":")) count++;
        return count;
    }

    List<Comment> comments(Work work) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) if (c.work_id == work.work_id) list.add(c);
        return list;
    }

    /** The poem's sound segments: its title, its author, and each '@'-separated piece of a row. */
    static int segments(Poem poem) {
        int count = 2;
        for (String row : poem.content.split("#")) {
            for (String piece : row.split("@")) if (!piece.isEmpty()) count++;
        }
        return count;
    }

    /** The model reading, one file a segment, '@'-separated, relative to the media prefix. */
    static String reading(Poem poem) {
        StringBuilder reading = new StringBuilder();
        if (!poem.hasReading) return "";
        for (int n = 1; n <= segments(poem); n++) {
            if (n > 1) reading.append('@');
            reading.append("reading/0_").append(poem.id).append('_').append(n).append(".mp3");
        }
        return reading.toString();
    }

    /** Characters of the poem's text, markers and punctuation left out. */
    static int words(Poem poem) {
        return poem.content.replaceAll("[@#，。、！？；：,.!?]", "").length();
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    String avatar(int uid) {
        return url + "/res/avatar/" + uid + ".png";
    }
}

package top.elvavia.codeBook.api.lyMbl;

/**
 * 码本录用户
 */
public class User {
    private final int id;
    private final String acc;
    private final String name;

    public User(int id, String acc, String name) {
        this.id = id;
        this.acc = acc;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getAcc() {
        return acc;
    }

    public String getName() {
        return name;
    }
}

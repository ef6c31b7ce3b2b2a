/*
 * Part of the stand-in backend for the app's API: the Relation controller (RuleActivity through RelationManager).
 * Every method takes {id (acting user), otherId} and answers the new rule status of id towards otherId,
 * {star, blockFeed, blockChat, black} with "1"/"0", the same object User/getSpecialRelation gives.
 * The rules take effect in Users: refusesChat (ChatServer), blocksFeed (the feed) and follow (408/409).
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.Set;

import static stub.server.StubServer.Reply;
import static stub.server.StubServer.obj;
import static stub.server.StubServer.str;

class Relations {
    private final Users users;

    Relations(Users users) {
        this.users = users;
    }

    interface Rule {
        Reply apply(Users.User me, Users.User other);
    }

    void register(StubServer s) {
        s.handle("Relation", "star", p -> with(p, this::star));
        s.handle("Relation", "unStar", p -> with(p, (me, o) -> set(me, me.star, o, false)));
        s.handle("Relation", "blockFeed", p -> with(p, (me, o) -> set(me, me.blockFeed, o, true)));
        s.handle("Relation", "unBlockFeed", p -> with(p, (me, o) -> set(me, me.blockFeed, o, false)));
        s.handle("Relation", "blockChat", p -> with(p, (me, o) -> set(me, me.blockChat, o, true)));
        s.handle("Relation", "unBlockChat", p -> with(p, (me, o) -> set(me, me.blockChat, o, false)));
        s.handle("Relation", "black", p -> with(p, this::black));
        s.handle("Relation", "unBlack", p -> with(p, (me, o) -> set(me, me.black, o, false)));
    }

    static JsonObject status(Users.User me, Users.User o) {
        return obj("star", flag(me.star, o), "blockFeed", flag(me.blockFeed, o), "blockChat", flag(me.blockChat, o),
                "black", flag(me.black, o));
    }

    private static String flag(Set<String> set, Users.User o) {
        return set.contains(o.id()) ? "1" : "0";
    }

    private Reply with(JsonObject p, Rule rule) throws Exception {
        return users.withUser(p, "id", me -> users.withUser(p, "otherId",
                o -> me == o ? new Reply(600, "不能对自己设置") : rule.apply(me, o)));
    }

    private Reply set(Users.User me, Set<String> set, Users.User o, boolean on) {
        if (on) {
            set.add(o.id());
        } else {
            set.remove(o.id());
        }
        return Reply.ok(status(me, o));
    }

    /** A special follow is a follow too: refused like User/follow (408 blacklisted by o, 409 o blacklisted). */
    private Reply star(Users.User me, Users.User o) {
        Reply r = users.follow(me, o);
        return r.code != 200 ? r : set(me, me.star, o, true);
    }

    /** Blacklisting ends the follows both ways and the special follow. */
    private Reply black(Users.User me, Users.User o) {
        users.unFollow(me, o);
        users.unFollow(o, me);
        return set(me, me.black, o, true);
    }
}

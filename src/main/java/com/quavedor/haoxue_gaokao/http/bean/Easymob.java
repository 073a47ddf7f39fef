/*
 * Holds Easymob login credentials and profile, plus a list of entities, each with a nickname,
 * username and avatar.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class Easymob {

    public String easymob_username;
    public String easymob_password;
    public String avatar;
    public String nickname;
    public Entity[] entities;

    public static class Entity {
        public String nickname;
        public String username;
        public String avatar;
    }
}

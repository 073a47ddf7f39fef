package com.quavedor.haoxue_gaokao.http.bean;

public class Easymob {

    public String easymob_username;
    public String easymob_password;
    public String avatar;
    public String nickname;
    public Entitie[] entities;

    public static class Entitie {
        public String nickname;
        public String username;
        public String avatar;
    }
}

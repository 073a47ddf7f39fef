/*
 * Holds the app's JPUSH_MESSAGE permission name as a nested constant.
 */
package com.quavedor.haoxue_gaokao;

public final class Manifest {
    public final static class permission {
        public static final String JPUSH_MESSAGE = "com.quavedor.haoxue_gaokao.permission.JPUSH_MESSAGE";
    }
}

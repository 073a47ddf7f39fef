/*
 * Keeps message counts from a JSON object with integer keys and count-string values in one static
 * map shared by both checks. parseMessageInfo has to run first. Each check returns true at the
 * first count that parses above zero, and returns false when the map is null.
 */
package com.quavedor.haoxue_gaokao.notification;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavedor.haoxue_gaokao.jpush.JumpToAction;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class MessageManager {

    /**
     * Invitation counts are looked up under the ordinals of these three actions, so reordering the
     * JumpToAction constants changes which keys are read.
     */
    private static final JumpToAction[] INVITATION_ACTIONS = new JumpToAction[]{JumpToAction.ASKING_SUBMIT, JumpToAction.ASKING_REPLY, JumpToAction.ASKING_ADOPTED};

    private static Map<Integer, String> sMessageMap = new HashMap<>();

    public static void parseMessageInfo(String msgInfoJson) {
        try {
            Type type = new TypeToken<Map<Integer, String>>() {
            }.getType();
            sMessageMap = new Gson().fromJson(msgInfoJson, type);
        } catch (Exception e) {
            // A failed parse clears the counts rather than keeping the previous ones, so both
            // checks report false until the next good parse.
            sMessageMap = null;
            e.printStackTrace();
        }
    }

    public static boolean isNewMessageComing() {
        if (sMessageMap != null) {
            for (Map.Entry<Integer, String> entry : sMessageMap.entrySet()) {
                try {
                    // Values are strings: in {"3":"2"} the count is 2 and the result is true,
                    // while "abc" is logged and skipped so the later entries are still checked.
                    int msgCount = Integer.parseInt(entry.getValue());
                    if (msgCount > 0) {
                        return  true;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return  false;
    }

    public static boolean isInvitationComing() {
        if (sMessageMap != null) {
            for (JumpToAction action : INVITATION_ACTIONS) {
                try {
                    // A key missing from the map gives null, and Integer.parseInt(null) throws
                    // NumberFormatException, so an action with no count is logged and skipped.
                    int msgCount = Integer.parseInt(sMessageMap.get(action.ordinal()));
                    if (msgCount > 0) {
                        return  true;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

}

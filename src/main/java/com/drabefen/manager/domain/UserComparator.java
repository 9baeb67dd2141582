package com.drabefen.manager.domain;

import com.drabefen.manager.model.BaseUser;

import java.util.Comparator;

/**
 * Order of the user list. The local user always comes first. With needSort, the others follow by
 * role and state: main speaker, chair, speaking, waiting (to speak or to be main speaker),
 * attenders, listeners; ties go by nickname, then id. Without needSort (large rooms) the others
 * follow by id only.
 */
public class UserComparator implements Comparator<BaseUser> {

    private final boolean needSort;

    public UserComparator(boolean needSort) {
        this.needSort = needSort;
    }

    private static int rank(BaseUser user) {
        if (user.isMainSpeakerDone()) {
            return 0;
        }
        if (user.isChair()) {
            return 1;
        }
        if (user.isSpeechDone()) {
            return 2;
        }
        if (user.isSpeechWait() || user.isMainSpeakerWait()) {
            return 3;
        }
        if (!user.isListener()) {
            return 4;
        }
        return 5;
    }

    @Override
    public int compare(BaseUser a, BaseUser b) {
        if (a.isLocalUser() != b.isLocalUser()) {
            return a.isLocalUser() ? -1 : 1;
        }
        if (needSort) {
            int byRank = Integer.compare(rank(a), rank(b));
            if (byRank != 0) {
                return byRank;
            }
            String nameA = a.getNickName() == null ? "" : a.getNickName();
            String nameB = b.getNickName() == null ? "" : b.getNickName();
            int byName = nameA.compareToIgnoreCase(nameB);
            if (byName != 0) {
                return byName;
            }
        }
        return Long.compare(a.getUserID(), b.getUserID());
    }
}

/*
 * Hands out small integer player ids round-robin from a static cursor, tracking ids in use in a
 * synchronized set until releasePlayerId removes them.
 */
package com.ixrerix.dvblive.player.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PlayerIdPool {
    private static final Set<Integer> activePlayerIds = Collections.synchronizedSet(new HashSet<>());
    private static int lastPlayerId = -1;

    public static int allocatePlayerId() {
        int playerId = -1;
        boolean found = false;

        // 轮询查找未被占用的id，最多尝试16次，找不到时返回-1
        for (int i = 0; i < 16; ++i) {
            // The cursor runs from 0 to 16 and wraps to 0 after 16. Starting from -1 the first id
            // is 0, and with lastPlayerId at 16 the next candidate is 0.
            if (lastPlayerId < 16) {
                ++lastPlayerId;
            } else {
                lastPlayerId = 0;
            }

            if (!activePlayerIds.contains(lastPlayerId)) {
                playerId = lastPlayerId;
                found = true;
                break;
            }
        }

        // Only a found id is marked in use; -1 is returned unmarked.
        if (found) {
            activePlayerIds.add(playerId);
        }

        com.kk.taurus.playerbase.log.PlayerBaseLog.debug("PlayerUtils", "new playerId=" + playerId);

        return playerId;
    }

    /**
     * Releasing an id that is not in use, or -1, changes nothing.
     */
    public static void releasePlayerId(int playerId) {
        com.kk.taurus.playerbase.log.PlayerBaseLog.debug("PlayerUtils", "remove playerId=" + playerId);

        activePlayerIds.remove(playerId);
    }

}

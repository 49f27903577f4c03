// Stand-in for Play Games Services v2 (com.google.android.gms.games.AchievementsClient): the
// signed-in player's achievements, kept in memory by PlayGames. Unlock, increment and set-steps
// change the player's progress; load returns a snapshot; the achievements screen is a plain
// intent the caller starts for a result. Tasks complete on the main looper; unknown ids fail
// with status 3001, steps on a non-incremental achievement with 3002 (the Games status codes).
package com.google.android.gms.games;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AchievementsClient {
    /** The action of the achievements screen's intent. */
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
    static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;

    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return PlayGames.complete(new PlayGames.Call<Intent>() {
            @Override
            public Intent run() throws Exception {
                PlayGames.requireSignedIn();
                return new Intent(ACTION_VIEW_ACHIEVEMENTS);
            }
        });
    }

    /** Every defined achievement with the signed-in player's progress. */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        // forceReload is ignored in this stub, which always reads its in-memory progress. In Play
        // Games, true clears the locally cached data and fetches the latest from the server.
        return PlayGames.complete(new PlayGames.Call<AnnotatedData<AchievementBuffer>>() {
            @Override
            public AnnotatedData<AchievementBuffer> run() throws Exception {
                synchronized (PlayGames.lock) {
                    PlayGames.PlayerInfo player = PlayGames.requireSignedIn();
                    List<Achievement> list = new ArrayList<>();
                    for (Definition definition : PlayGames.achievementDefinitions.values()) {
                        list.add(new Snapshot(definition, progressOf(player, definition), player));
                    }
                    return new AnnotatedData<>(new AchievementBuffer(list), false);
                }
            }
        });
    }

    public Task<Void> unlockImmediate(final String achievementId) {
        return PlayGames.complete(new PlayGames.Call<Void>() {
            @Override
            public Void run() throws Exception {
                synchronized (PlayGames.lock) {
                    PlayGames.PlayerInfo player = PlayGames.requireSignedIn();
                    Definition definition = definition(achievementId, false);
                    Progress progress = progressOf(player, definition);
                    if (progress.state != Achievement.STATE_UNLOCKED) {
                        progress.state = Achievement.STATE_UNLOCKED;
                        if (definition.type == Achievement.TYPE_INCREMENTAL) {
                            progress.currentSteps = definition.totalSteps;
                        }
                        progress.lastUpdated = System.currentTimeMillis();
                    }
                    return null;
                }
            }
        });
    }

    /** Adds steps; the answer is whether the achievement is unlocked now. */
    public Task<Boolean> incrementImmediate(final String achievementId, final int numSteps) {
        return PlayGames.complete(new PlayGames.Call<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                synchronized (PlayGames.lock) {
                    PlayGames.PlayerInfo player = PlayGames.requireSignedIn();
                    Definition definition = definition(achievementId, true);
                    requirePositive(numSteps);
                    Progress progress = progressOf(player, definition);
                    long steps = (long) progress.currentSteps + numSteps;
                    return setSteps(definition, progress, (int) Math.min(steps, definition.totalSteps));
                }
            }
        });
    }

    /** Raises the steps to at least numSteps; the answer is whether the achievement is unlocked now. */
    public Task<Boolean> setStepsImmediate(final String achievementId, final int numSteps) {
        return PlayGames.complete(new PlayGames.Call<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                synchronized (PlayGames.lock) {
                    PlayGames.PlayerInfo player = PlayGames.requireSignedIn();
                    Definition definition = definition(achievementId, true);
                    requirePositive(numSteps);
                    Progress progress = progressOf(player, definition);
                    int steps = Math.max(progress.currentSteps, Math.min(numSteps, definition.totalSteps));
                    return setSteps(definition, progress, steps);
                }
            }
        });
    }

    // ---- inside ----

    private static boolean setSteps(Definition definition, Progress progress, int steps) {
        if (steps != progress.currentSteps) {
            progress.currentSteps = steps;
            progress.lastUpdated = System.currentTimeMillis();
        }
        if (progress.currentSteps >= definition.totalSteps) {
            progress.state = Achievement.STATE_UNLOCKED;
        } else if (progress.state == Achievement.STATE_HIDDEN) {
            progress.state = Achievement.STATE_REVEALED;
        }
        return progress.state == Achievement.STATE_UNLOCKED;
    }

    private static void requirePositive(int numSteps) throws ApiException {
        if (numSteps <= 0) {
            throw new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Steps must be greater than 0"));
        }
    }

    private static Definition definition(String achievementId, boolean incremental) throws ApiException {
        Definition definition = PlayGames.achievementDefinitions.get(achievementId);
        if (definition == null) {
            throw new ApiException(new Status(STATUS_ACHIEVEMENT_UNKNOWN, "Unknown achievement " + achievementId));
        }
        if (incremental && definition.type != Achievement.TYPE_INCREMENTAL) {
            throw new ApiException(new Status(STATUS_ACHIEVEMENT_NOT_INCREMENTAL, "Achievement " + achievementId + " is not incremental"));
        }
        return definition;
    }

    private static Progress progressOf(PlayGames.PlayerInfo player, Definition definition) {
        Map<String, Progress> progressById = PlayGames.achievementProgress.get(player.playerId);
        if (progressById == null) {
            progressById = new HashMap<>();
            PlayGames.achievementProgress.put(player.playerId, progressById);
        }
        Progress progress = progressById.get(definition.achievementId);
        if (progress == null) {
            progress = new Progress(definition.hidden ? Achievement.STATE_HIDDEN : Achievement.STATE_REVEALED, definition.definedAt);
            progressById.put(definition.achievementId, progress);
        }
        return progress;
    }

    static final class Definition {
        final String achievementId;
        final String name;
        final String description;
        final int type;
        final int totalSteps;
        final long xpValue;
        final boolean hidden;
        final long definedAt;

        Definition(String achievementId, String name, String description, int type, int totalSteps,
                   long xpValue, boolean hidden, long definedAt) {
            if (type != Achievement.TYPE_STANDARD && type != Achievement.TYPE_INCREMENTAL) {
                throw new IllegalArgumentException("Unknown achievement type " + type);
            }
            if (type == Achievement.TYPE_INCREMENTAL && totalSteps <= 0) {
                throw new IllegalArgumentException("An incremental achievement needs total steps");
            }
            this.achievementId = achievementId;
            this.name = name;
            this.description = description;
            this.type = type;
            this.totalSteps = type == Achievement.TYPE_INCREMENTAL ? totalSteps : 0;
            this.xpValue = xpValue;
            this.hidden = hidden;
            this.definedAt = definedAt;
        }
    }

    static final class Progress {
        int state;
        int currentSteps;
        long lastUpdated;

        Progress(int state, long lastUpdated) {
            this.state = state;
            this.lastUpdated = lastUpdated;
        }
    }

    /** One achievement as loaded: the values at load time. */
    private static final class Snapshot implements Achievement {
        private final Definition definition;
        private final int state;
        private final int currentSteps;
        private final long lastUpdated;
        private final Player player;

        Snapshot(Definition definition, Progress progress, Player player) {
            this.definition = definition;
            this.state = progress.state;
            this.currentSteps = progress.currentSteps;
            this.lastUpdated = progress.lastUpdated;
            this.player = player;
        }

        @Override
        public String getAchievementId() {
            return definition.achievementId;
        }

        @Override
        public String getName() {
            return definition.name;
        }

        @Override
        public String getDescription() {
            return definition.description;
        }

        @Override
        public Player getPlayer() {
            return player;
        }

        @Override
        public Uri getRevealedImageUri() {
            // Always null in this stub; Play Games gives a URI for the achievement's revealed
            // icon.
            return null;
        }

        @Override
        public Uri getUnlockedImageUri() {
            // Always null in this stub; Play Games gives a URI for the achievement's unlocked
            // icon.
            return null;
        }

        @Override
        public long getXpValue() {
            return definition.xpValue;
        }

        @Override
        public int getType() {
            return definition.type;
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public int getCurrentSteps() {
            requireIncremental();
            return currentSteps;
        }

        @Override
        public int getTotalSteps() {
            requireIncremental();
            return definition.totalSteps;
        }

        @Override
        public long getLastUpdatedTimestamp() {
            return lastUpdated;
        }

        private void requireIncremental() {
            if (definition.type != Achievement.TYPE_INCREMENTAL) {
                throw new IllegalStateException("Achievement " + definition.achievementId + " is not incremental");
            }
        }
    }
}

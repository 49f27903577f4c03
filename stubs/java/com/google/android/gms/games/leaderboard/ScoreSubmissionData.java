// Stand-in for Play Games Services v2 (com.google.android.gms.games.leaderboard.ScoreSubmissionData):
// the answer to a submitted score; the project reads nothing from it.
package com.google.android.gms.games.leaderboard;

/**
 * Empty; the library's holds results per time span.
 */
public final class ScoreSubmissionData {
}

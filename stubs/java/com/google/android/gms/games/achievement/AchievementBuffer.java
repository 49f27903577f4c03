// Stand-in for Play Games Services v2 (com.google.android.gms.games), kept in memory by PlayGames:
// the achievements one load returned. Its entries can't be read after release().
package com.google.android.gms.games.achievement;

import android.os.Bundle;

import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AchievementBuffer implements DataBuffer<Achievement> {
    private final List<Achievement> achievements;
    private boolean released;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = new ArrayList<>(achievements);
    }

    @Override
    public int getCount() {
        return released ? 0 : achievements.size();
    }

    @Override
    public Bundle getMetadata() {
        return null;
    }

    @Override
    public Achievement get(int position) {
        if (released) {
            throw new IllegalStateException("The buffer was released");
        }
        return achievements.get(position);
    }

    @Override
    public Iterator<Achievement> iterator() {
        if (released) {
            throw new IllegalStateException("The buffer was released");
        }
        return new ArrayList<>(achievements).iterator();
    }

    @Override
    public Iterator<Achievement> singleRefIterator() {
        // Returns the same per-call copy iterator as iterator(); the library's single-ref iterator
        // reuses one object for every entry.
        return iterator();
    }

    @Override
    public void close() {
        release();
    }

    @Override
    public void release() {
        released = true;
    }

    @Override
    public boolean isClosed() {
        return released;
    }
}

/*
 * Checks the navigation rules of Playlist: advance under each repeat mode for a MANUAL or a
 * TRACK_COMPLETED reason, previous at the start of the list, the shuffle order that replaces the
 * natural order, and isSameAs. Each test builds a fresh list with the list helper. It then moves
 * the current index through advance, previous or setCurrentIndex, setting the public repeatMode,
 * orderMode and shuffleOrder fields directly. Each expected index therefore follows from the calls
 * made before it in the same test.
 */
package com.evnotro.sebnemferahsongs;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static com.evnotro.sebnemferahsongs.Playlist.AdvanceReason.*;
import static com.evnotro.sebnemferahsongs.Playlist.RepeatMode.*;
import static org.junit.Assert.*;

/** The rules the player's next / previous / completion rest on. */
public class PlaylistTest {

    /**
     * Passes the uris as each of the first three track arrays and types every track "remote",
     * under the fixed id "A/p". Two calls with the same uris therefore give lists with equal id
     * and tracks, which isSameAsComparesIdAndTracksOnly relies on.
     */
    private static Playlist list(String... uris) {
        String[] types = new String[uris.length];
        Arrays.fill(types, "remote");
        return new Playlist.PlaylistBuilder("A/p", "t").addTracks(uris, uris, uris, types).build();
    }

    @Test
    public void advanceFollowsRepeatMode() {
        Playlist p = list("a", "b", "c");
        // On a fresh list a manual advance lands on the first track, index 0, and reports true.
        assertTrue(p.advance(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // At the last index with the default repeat mode, a completed track stops there: advance
        // returns false and the index stays at 2.
        assertFalse(p.advance(TRACK_COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = ALL_TRACKS;
        // ALL_TRACKS wraps a completion at the end back to the start, from 2 to 0.
        assertTrue(p.advance(TRACK_COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = ONE_TRACK;
        // ONE_TRACK replays the same track on completion, so the index stays at 0. A manual
        // advance still moves on, to 1.
        assertTrue(p.advance(TRACK_COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleOrderDrivesAdvanceAndPrevious() {
        Playlist p = list("a", "b", "c");
        p.orderMode = Playlist.PlaylistOrderMode.SHUFFLE;
        // switched on without a shuffle (as from preferences): a full order is made on demand
        assertTrue(p.advance(MANUAL));
        assertEquals(3, p.shuffleOrder.size());
        assertTrue(p.shuffleOrder.containsAll(Arrays.asList(0, 1, 2)));

        // With the order 2, 0, 1 and the current index at 2, advance follows the order and not
        // index plus one: 2 goes to 0, then 0 goes to 1.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        assertTrue(p.advance(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(MANUAL));
        assertEquals(1, p.getCurrentIndex());
        // Index 1 is last in the shuffle order, so a completion without repeat stops. With
        // ALL_TRACKS it wraps to the first entry of the order, 2. Previous from 2 then steps back
        // in the order to 1.
        assertFalse(p.advance(TRACK_COMPLETED));
        p.repeatMode = ALL_TRACKS;
        assertTrue(p.advance(TRACK_COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void previousAtTheStartStaysUnlessRepeatingAll() {
        Playlist p = list("a", "b", "c");
        p.setCurrentIndex(0);
        // At index 0 without repeat, previous refuses and returns false.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = ALL_TRACKS;
        // With ALL_TRACKS, previous from 0 wraps to the last index, 2, and then keeps stepping
        // back normally to 1.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void isSameAsComparesIdAndTracksOnly() {
        Playlist p = list("a", "b");
        Playlist q = list("a", "b");
        // q differs in repeat mode and current index only, and isSameAs must ignore both.
        q.repeatMode = ALL_TRACKS;
        q.setCurrentIndex(1);
        assertTrue(p.isSameAs(q));
        // A different track order, a shorter list, another playlist id and null each count as not
        // the same.
        assertFalse(p.isSameAs(list("b", "a")));
        assertFalse(p.isSameAs(list("a")));
        q.playlistId = "B/p";
        assertFalse(p.isSameAs(q));
        assertFalse(p.isSameAs(null));
    }
}

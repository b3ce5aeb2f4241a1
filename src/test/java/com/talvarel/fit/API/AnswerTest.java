/*
 * Feeds three API tasks answers that lack expected fields and checks that each one is read without
 * throwing.
 */
package com.talvarel.fit.API;

import static org.junit.Assert.*;

import com.talvarel.fit.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Answers from a server that leaves fields out, read by the tasks that ask for them. */
@RunWith(RobolectricTestRunner.class)
public class AnswerTest {
    @Test
    public void answersLackingFieldsAreReadWithoutCrashing() {
        Global.reset();
        APITaskObject obj = new APITaskObject(0);
        new ContentStartTask(obj).onPostExecute("{\"profile\":{\"name\":\"Siti\"},\"health\":[{\"date\":\"2026-12-17\",\"distance\":\"1.5\"}]}");
        // The day entry has a distance but no steps, so steps falls back to 0.
        assertEquals(0, Global.dataHealth.values().iterator().next().steps);

        new TraccarTask(obj).onPostExecute("{\"data\":{\"location\":[{\"lat\":21.5,\"long\":39.8}]}}");
        assertEquals(21.5, Global.location.latitude, 1e-6);

        Global.listViewPosition = 0;
        new TeamViewTask(obj).onPostExecute("{\"steps\":\"10\"}");
        // An answer carrying only steps leaves success false on the shared APITaskObject.
        assertFalse(obj.success);
    }
}

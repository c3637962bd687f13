/*
 * Completes a TaskCompletionSource once and checks that the listener on its task gets the result
 * only after the main looper runs. A second completion throws TaskStateException from setException
 * and returns false from trySetException, and neither one changes the stored result or queues
 * another callback.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskCompletionSourceTest {

    @Test
    public void resultReachesListenerAndSecondCompletionIsRefused() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        List<Task<String>> seen = new ArrayList<>();
        // seen::add records the task that each listener call passes in.
        source.task.addOnCompleteListener(seen::add);

        source.setResult("done");
        assertTrue(seen.isEmpty()); // delivered on the main thread, not inside setResult
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.size());
        assertEquals("done", seen.get(0).result);

        try {
            source.setException(new Exception("late"));
            fail("second completion accepted");
        } catch (TaskStateException expected) {
        }
        // trySetException reports the refusal through its false return instead of throwing.
        assertFalse(source.trySetException(new Exception("late")));
        // Idling again shows that the refused completions queued no second listener call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.size());
        assertEquals("done", source.task.result);
        assertNull(source.task.exception);
    }
}

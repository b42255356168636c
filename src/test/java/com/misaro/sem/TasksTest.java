/*
 * Tests the Tasks tab, which lists the tasks of the post the user is checked in at. openTasks
 * creates a check-in on the server before logging in, waits for the app to see it, opens page 2
 * and waits for the rows. It stores the Dashboard and the list in fields that the other helpers
 * read, so it must run before them in each test. Finishing a task goes through a row tap and a
 * confirm dialog, and the expected list keeps unfinished tasks ahead of finished ones.
 */
package com.misaro.sem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.misaro.sem.Models.Task;
import com.misaro.sem.Views.Dashboard;
import com.misaro.sem.Views.Tasks.TaskImageActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15 to 17: the Tasks tab of the post the user is checked in at. */
public class TasksTest extends AppDriver {

    /**
     * Both fields are null until openTasks sets them.
     */
    private Dashboard dashboard;
    private ListView list;

    /** Logs in as user 12345, checked in at post 1, and opens the Tasks tab. */
    private void openTasks(int count) throws Exception {
        // The check-in must exist before login, so the app finds the user checked in at post 1.
        server("POST", "/api/check-in", "{\"employee_id\": 1, \"marker_id\": 1}");
        dashboard = login("12345");
        waitFor("the check in status", () -> Utils.checkedInAtDestination);
        ((ViewPager) dashboard.findViewById(R.id.viewpager)).setCurrentItem(2);
        list = dashboard.findViewById(R.id.lvTasks);
        // Waits for count items and at least three laid-out rows, because the tests read rows 0 to
        // 2 through getChildAt.
        waitFor("the tasks", () -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() >= 3);
    }

    /**
     * Reads the adapter's current order, which changes after a finish or a refresh, unlike a row
     * view kept from earlier.
     */
    private int taskId(int position) {
        return ((Task) list.getAdapter().getItem(position)).getId();
    }

    private static int icon(View row) {
        // Robolectric's drawable shadow reports the resource id the drawable was made from, so
        // rows can be compared with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId();
    }

    private void finish(View row) {
        // A row tap must open a "Finish task" dialog. The positive button confirms, and idle runs
        // the work the click posted.
        row.findViewById(R.id.rlRow).performClick();
        assertEquals("Finish task", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theTabListsThePostsTasksTakesPushedTasksAndRefreshes() throws Exception {
        openTasks(3);
        assertEquals("Check the fence at the main gate", ((TextView) list.getChildAt(0).findViewById(R.id.tvContent)).getText().toString());
        // Row 2 shows the checkbox, so the task that is already finished is listed last.
        assertEquals(R.drawable.checkbox, icon(list.getChildAt(2)));

        // A task pushed through the server must appear at the top as id 5, raising the count to 4.
        server("POST", "/admin/tasks/add", "{\"marker_id\": 1, \"description\": \"Close the gate\", \"finished\": null, \"created_at\": \"2026-12-17 12:00:00\"}");
        waitFor("the pushed task", () -> list.getAdapter().getCount() == 4 && taskId(0) == 5);

        SwipeRefreshLayout refresh = dashboard.findViewById(R.id.srlRefresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection, so the test can fire onRefresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // After task 2 is deleted, the reload must replace the list with the server's tasks, 1
        // then 5.
        server("POST", "/admin/tasks/delete", "{\"id\": 2}");
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor("the reloaded tasks", () -> list.getAdapter().getCount() == 3 && taskId(0) == 1 && taskId(1) == 5);
    }

    @Test
    public void notCheckedInTheTabSaysSo() {
        Dashboard dashboard = login("12345");
        ((ViewPager) dashboard.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        // Without a check-in, page 2 must show the "not checked in" empty view.
        assertEquals("You are currently not checked in at a post", ((TextView) dashboard.findViewById(R.id.tvEmptyViewTitle)).getText().toString());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.rlNotCheckedInEmptyView).getVisibility());
    }

    @Test
    public void finishingATaskTellsTheServerAndTheSocketAndSortsItLast() throws Exception {
        openTasks(3);
        // Finishing task 1 from row 0 must move it below unfinished task 2 but above task 3, which
        // was already finished, giving 2, 1, 3 with a checkbox on row 1. The socket must get one
        // "complete task" for id 1 and one notification naming the user and the task, and the
        // server's first task must get a finished value.
        finish(list.getChildAt(0));
        waitFor("the re-sorted list", () -> taskId(0) == 2 && taskId(1) == 1 && taskId(2) == 3);
        waitFor("the checkbox", () -> icon(list.getChildAt(1)) == R.drawable.checkbox);
        waitFor("the socket", () -> query(() -> received("complete task").size() == 1 && received("send notification").size() == 1));
        assertEquals(1, received("complete task").get(0).getInt("id"));
        assertEquals("Anna de Vries finished the task 'Check the fence at the main gate'", received("send notification").get(0).getString("notification"));
        assertTrue(!server("GET", "/admin/state", null).getJSONArray("tasks").getJSONObject(0).isNull("finished"));
    }

    @Test
    public void aRowTappedBeforeAnEarlierFinishRedrewTheListFinishesItsOwnTask() throws Exception {
        openTasks(3);
        // This row view is kept from before the first finish re-sorts the list. Tapping it later
        // must finish the task it showed then, task 2, not whatever now sits at position 1.
        View second = list.getChildAt(1);
        finish(list.getChildAt(0));
        waitFor("the re-sorted list", () -> taskId(0) == 2);
        finish(second);
        waitFor("both finished", () -> ((Task) list.getAdapter().getItem(0)).isFinished() && ((Task) list.getAdapter().getItem(1)).isFinished());
    }

    @Test
    public void aTaskTheServerRefusesRevertsWithTheError() throws Exception {
        openTasks(3);
        // The server is made to record task 2 as finished by employee 2 already. The app's request
        // is then refused: the row must go back to the circle icon, stay enabled and keep task 2
        // at position 1.
        server("POST", "/api/tasks/finish", "{\"task_id\": 2, \"marker_id\": 1, \"project_id\": 1, \"employee_id\": 2}");
        View row = list.getChildAt(1);
        finish(row);
        waitFor("the error", () -> "This task has already been finished".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.circle, icon(row));
        assertTrue(row.findViewById(R.id.tvContent).isEnabled());
        assertEquals(2, taskId(1));
    }

    @Test
    public void aTaskWithoutACreationTimeIsFinishedWithoutTheCompleteTaskEvent() throws Exception {
        // A task added without created_at makes four tasks, and the test expects it at row 2.
        // Finishing it must send the notification but no "complete task" event.
        server("POST", "/admin/tasks/add", "{\"marker_id\": 1, \"description\": \"Sweep\", \"finished\": null}");
        openTasks(4);
        finish(list.getChildAt(2));
        waitFor("the notification", () -> query(() -> received("send notification").size() == 1));
        assertTrue(received("complete task").isEmpty());
    }

    @Test
    public void aTasksImageShowsInItsRowAndOpensZoomable() {
        openTasksQuietly();
        // Row 0's task is expected to have an image, and it loads asynchronously, so the test
        // waits until it is visible and drawn.
        ImageView image = list.getChildAt(0).findViewById(R.id.ivImage);
        waitFor("the image", () -> image.getVisibility() == View.VISIBLE && image.getDrawable() != null);
        image.performClick();
        // Tapping the image must start an intent whose "image" extra is "fence.jpg".
        // TaskImageActivity then shows it, and ibBack finishes that screen.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("fence.jpg", intent.getStringExtra("image"));

        TaskImageActivity screen = launch(TaskImageActivity.class, intent);
        ImageView zoomable = screen.findViewById(R.id.ivImage);
        waitFor("the zoomable image", () -> zoomable.getDrawable() != null);
        screen.findViewById(R.id.ibBack).performClick();
        assertTrue(screen.isFinishing());
    }

    private void openTasksQuietly() {
        // Wraps openTasks' checked exception in a RuntimeException, so a test that declares no
        // throws can call it.
        try {
            openTasks(3);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

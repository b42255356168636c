/*
 * Fetches the tasks for the current destination whenever the page becomes visible and shows them
 * through a TasksAdapter backed by allTasks. Each fetch replaces allTasks and sets a new adapter
 * over it. Later changes, such as socket-pushed tasks or a finished task sorted to the bottom,
 * edit that same list and need only notifyDataSetChanged on the UI thread. The views found in
 * onCreateView must exist before the visible branch of setUserVisibleHint runs. activity is
 * cleared on detach so late network callbacks can return early.
 */
package com.misaro.sem.Views.Tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.misaro.sem.Models.Task;
import com.misaro.sem.Networking.Handlers.CompletionHandlerTasks;
import com.misaro.sem.Networking.Handlers.TaskHandler;
import com.misaro.sem.Networking.Network;
import com.misaro.sem.Networking.SocketIOManager;
import com.misaro.sem.R;
import com.misaro.sem.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the tasks for the destination the user is checked in at. Socket-pushed tasks arrive
 * through TaskHandler and row events through TaskAdapterInterface.
 */
public class TasksFragment extends Fragment implements TaskHandler, TaskAdapterInterface {

    private Activity activity;
    /**
     * This same fragment, kept so anonymous callbacks can hand it to each new adapter as its
     * delegate.
     */
    private TasksFragment fragment;
    private View fragmentView;
    private ListView listView;
    private SwipeRefreshLayout srlRefresh;
    /**
     * This is the exact list each new TasksAdapter is built on, so an edit here shows once the
     * adapter is notified.
     */
    private List<Task> allTasks = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView tvEmptyViewTitle;
    private ImageView ivIcon;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity context is kept; any other context leaves activity null.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the change to visible does any work; hiding the page leaves the list as it is.
        if (isVisibleToUser) {
            // Open this fragment
            if (Utils.checkedInAtDestination) {
                // Show tasks
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.task));
                tvEmptyViewTitle.setText("There are no tasks at the moment");
                // Each showing fetches again and ends with the progress bar hidden rather than the
                // swipe spinner stopped.
                loadTasks(false, fragment);

                // Set refresh listener
                srlRefresh.setVisibility(View.VISIBLE);
                // Set again on every showing, replacing the previous listener; a pull reloads with
                // refresh true.
                srlRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadTasks(true, fragment);
                    }
                });

            } else {
                // Emptying the list the adapter holds and then notifying removes every row, so the
                // empty view with the not-checked-in message appears.
                allTasks.clear();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Before the first successful fetch there is no adapter to notify.
                        if (listView.getAdapter() != null) {
                            ((TasksAdapter) listView.getAdapter()).notifyDataSetChanged();
                        } else {
                            return;
                        }
                    }
                });
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.map_marker));
                tvEmptyViewTitle.setText("You are currently not checked in at a post");
                srlRefresh.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        fragmentView = inflater.inflate(R.layout.fragment_tasks, container, false);

        fragment = this;
        listView = fragmentView.findViewById(R.id.lvTasks);
        // One empty view serves both states; setUserVisibleHint swaps its icon and title.
        listView.setEmptyView(fragmentView.findViewById(R.id.rlNotCheckedInEmptyView));
        progressBar = fragmentView.findViewById(R.id.progressBar);
        srlRefresh = fragmentView.findViewById(R.id.srlRefresh);
        tvEmptyViewTitle = fragmentView.findViewById(R.id.tvEmptyViewTitle);
        ivIcon = fragmentView.findViewById(R.id.ivIcon);
        // Routes socket-pushed tasks to taskAdded for as long as this view exists.
        SocketIOManager.getInstance().registerTaskHandler(this);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registers again when the view is recreated.
        SocketIOManager.getInstance().registerTaskHandler(null);
    }

    /**
     * refresh picks which indicator to stop: the swipe spinner after a pull, otherwise the
     * progress bar. fragment becomes the new adapter's delegate.
     */
    public void loadTasks(final boolean refresh, final TasksFragment fragment) {

        Network.tasks(Utils.destinationMarker.getId(), new CompletionHandlerTasks() {
            @Override
            public void onFailure() {
                // The user may have left the screen before the answer came.
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (refresh) {
                            srlRefresh.setRefreshing(false);
                        } else {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }

            @Override
            public void onSuccess(List<Task> tasks) {
                // allTasks is replaced before the activity check, so the newest list is kept even
                // when the screen is gone.
                allTasks = tasks;
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (refresh) {
                            srlRefresh.setRefreshing(false);
                        } else {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        // Add adapter to list view
                        listView.setAdapter(new TasksAdapter(fragment, activity, activity, R.layout.task_row, allTasks));
                    }
                });
            }
        });
    }

    @Override
    public void taskAdded(final Task newTask) {
        if (Utils.checkedInAtDestination) {
            // New tasks go on top, added on the UI thread where the list view reads the list.
            // allTasks is the adapter's own list, so a notify is enough. Tasks pushed while not
            // checked in are dropped.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    allTasks.add(0, newTask);
                    if (listView.getAdapter() != null) {
                        ((TasksAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onTaskTapped(int position) {
        // position must index the current list, which the adapter computes just before calling.
        // The task is marked finished, then a stable sort puts unfinished tasks (false) before
        // finished ones and keeps the order within each group; for example [A, B, C] with B
        // finished becomes [A, C, B].
        allTasks.get(position).setFinished(true);
        Collections.sort(allTasks, new Comparator<Task>() {
            @Override
            public int compare(Task lhs, Task rhs) {
                return Boolean.compare(lhs.isFinished(), rhs.isFinished());
            }
        });
        // Called from a network callback, so the redraw is posted to the UI thread, unless the user
        // has left the screen. It assumes an adapter has been set.
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TasksAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onImageTapped(int position) {

        // Start new activity
        Task task = allTasks.get(position);
        Intent intent = new Intent(activity, TaskImageActivity.class);
        intent.putExtra("image", task.getImage());
        startActivity(intent);
    }
}

/*
 * Callbacks a task row raises, each carrying the tapped row's list position.
 */
package com.misaro.sem.Views.Tasks;

public interface TaskAdapterInterface {

    void onTaskTapped(int position);
    void onImageTapped(int position);

}

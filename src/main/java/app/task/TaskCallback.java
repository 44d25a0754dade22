/*
 * Callback interface that takes the TaskResult of a task.
 */
package app.task;

interface TaskCallback {

    void onResult(TaskResult result);
}

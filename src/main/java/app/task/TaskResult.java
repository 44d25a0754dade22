package app.task;

/** What a task hands to its callbacks. */
final class TaskResult {
}

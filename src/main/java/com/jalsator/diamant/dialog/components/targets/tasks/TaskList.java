/*
 * Ordered list of a target's tasks with lookup by field name, a check for explicit-confirmation
 * tasks, and copying through Task.getCopy. Copies hold configuration only, without runtime flags.
 */
package com.jalsator.diamant.dialog.components.targets.tasks;

import com.jalsator.diamant.utils.GenericList;

public class TaskList extends GenericList<Task> {

    public TaskList() {
        super();
    }

    public Task getTask(int index) {
        return this.get(index);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("TaskList: ");
        for (Task t : this.list()) {
            sb.append("\n\t->").append(t.toString());
        }

        return sb.toString();
    }

    @Override
    public TaskList getCopy() {
        final TaskList newTaskList = new TaskList();
        for (Task task : this.list()) {
            newTaskList.add(task.getCopy());
        }
        return newTaskList;
    }

    public boolean containConfirmationTask() {
        for (Task task : this.list()) {
            if (task.isExplicitConfirmation()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An exact, case-sensitive match on the task field; tasks built without a field hold "", so
     * contain("") finds them.
     */
    public boolean contain(String fieldName) {
        for (Task task : this.list()) {
            if (task.getField().equals(fieldName)) {
                return true;
            }
        }
        return false;
    }


}

// Stands in for the device framework's interface com.amazon.kindle.restricted.webservices.todo.ToDoHandler.
package com.amazon.kindle.restricted.webservices.todo;

/**
 * Handles the ToDo items of the topics it is registered for.
 */
public interface ToDoHandler {
    /**
     * Takes an item of one of the handler's topics; the handler reports its status to the {@link ToDo} channel.
     *
     * @return true if the handler took the item
     */
    boolean handleItem(ToDoItem item);
}

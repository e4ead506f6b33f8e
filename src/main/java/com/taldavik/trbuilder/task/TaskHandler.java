package com.taldavik.trbuilder.task;

/**
 * Declares canExecute and handleResponse for subclasses to implement.
 */
public abstract class TaskHandler {

    public abstract void canExecute();

    public abstract void handleResponse(String url, String page);
}

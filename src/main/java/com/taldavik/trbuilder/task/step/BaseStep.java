/*
 * Holds a step's URL or script text, its post data and the handler run on the step's result.
 */
package com.taldavik.trbuilder.task.step;

public class BaseStep {
    private String url;
    private TaskStep handler;
    private String postData;

    BaseStep(String url, String postData, TaskStep handler) {
        this.url = url;
        this.postData = postData;
        this.handler = handler;
    }

    public String getUrl() {
        return url;
    }

    public TaskStep getHandler() {
        return handler;
    }
}

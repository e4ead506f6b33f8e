/*
 * Marks a step that loads a page path; it adds no behavior to BaseStep.
 */
package com.taldavik.trbuilder.task.step;

public class UrlStep extends BaseStep {
    public UrlStep(String url, String parameter, TaskStep stepHandler) {
        super(url, parameter, stepHandler);
    }
}

/*
 * Marks a step whose url argument carries script text; it adds no behavior to BaseStep.
 */
package com.taldavik.trbuilder.task.step;

public class ScriptStep extends BaseStep {
    public ScriptStep(String url, String parameter, TaskStep stepHandler) {
        super(url, parameter, stepHandler);
    }
}

/*
 * Holds tutorial step state, step texts and a pending Request. copyFrom copies the step fields and
 * texts every time, but copies the request and hasRequest only when the source's fromWork is true.
 */
package com.taldavik.trbuilder.data;

import java.util.ArrayList;

public class Tutorial {

    public int currentStep;
    private int stepCount;
    public int id;
    public String title;
    public String stepType;
    public ArrayList<String> stepInfo = new ArrayList<String>();
    public Request request = new Request();
    private boolean fromWork = false;
    public boolean hasRequest = false;

    public Tutorial() {

    }

    public void copyFrom(Tutorial source) {
        currentStep = source.currentStep;
        stepCount = source.stepCount;
        id = source.id;
        title = source.title;
        stepType = source.stepType;

        // Cleared first so repeated copies replace entries instead of piling them up.
        stepInfo.clear();
        for (int i = 0; i < source.stepInfo.size(); ++i)
            stepInfo.add(source.stepInfo.get(i));

        if (source.fromWork) {
            hasRequest = source.hasRequest;
            request.copyFrom(source.request);
        }
    }

}

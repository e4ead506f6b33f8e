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

    public void copyFrom(Tutorial step2Exe) {
        currentStep = step2Exe.currentStep;
        stepCount = step2Exe.stepCount;
        id = step2Exe.id;
        title = step2Exe.title;
        stepType = step2Exe.stepType;

        // stepInfo is cleared and refilled, so this list is never the source's list object.
        stepInfo.clear();
        for (int i = 0; i < step2Exe.stepInfo.size(); ++i)
            stepInfo.add(step2Exe.stepInfo.get(i));

        // Request data is copied only when the source has fromWork set. Otherwise this tutorial
        // keeps its own hasRequest and request.
        if (step2Exe.fromWork) {
            hasRequest = step2Exe.hasRequest;
            request.copyFrom(step2Exe.request);
        }
    }

}

/*
 * Keeps a quest's step state, title, reward text and a four-slot resource array. The copy
 * constructor copies every field, while updateFrom refreshes an existing quest from a newer one
 * but keeps the old reward text and resource amounts when the newer quest carries none.
 */
package com.taldavik.trbuilder.data;

public class Quest {
    private String category = "";
    public String id = "";
    private String name = "";
    private int currentStep;
    private int stepCount;
    private String stepType = "";
    public String title = "";
    public String reward = "";
    /**
     * Always four entries; the copy and update loops index 0 to 3.
     */
    public int res[] = new int[4];
    public boolean bStorageWillFull;

    public Quest() {
        for (int i = 0; i < 4; i++) res[i] = 0;
        bStorageWillFull = false;
    }

    /**
     * res already holds its own array from the field initializer, so the copy never shares it with
     * q.
     */
    public Quest(Quest q) {
        currentStep = q.currentStep;
        stepCount = q.stepCount;
        category = q.category;
        id = q.id;
        name = q.name;
        stepType = q.stepType;
        title = q.title;
        reward = q.reward;
        for (int i = 0; i < 4; i++) res[i] = q.res[i];
        bStorageWillFull = q.bStorageWillFull;
    }

    public void updateFrom(Quest q) {
        currentStep = q.currentStep;
        stepCount = q.stepCount;
        category = q.category;
        id = q.id;
        name = q.name;
        stepType = q.stepType;
        title = q.title;
        // An empty or null reward keeps the text already stored.
        if (null != q.reward && q.reward.length() > 0) reward = q.reward;
        // An all-zero res counts as no data, so bStorageWillFull changes only together with the
        // amounts; e.g. res {0,0,0,0} keeps both old values.
        if (null != q.res && q.res[0] + q.res[1] + q.res[2] + q.res[3] != 0) {
            bStorageWillFull = q.bStorageWillFull;
            for (int i = 0; i < 4; i++) res[i] = q.res[i];
        }
    }

    public boolean isRewardStep() {
        return "reward".equals(stepType);
    }
}

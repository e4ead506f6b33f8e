/*
 * Plain holder pairing a gid and a finish time with an array of entries of the inner
 * JsonTrainTroop class.
 */
package com.taldavik.trbuilder.data;

import java.util.Date;

public class JsonTrain {
    public JsonTrainTroop troop[];
    public int gid;
    public Date finishTime;

    /**
     * Being a non-static inner class, each JsonTrainTroop needs an enclosing JsonTrain instance to
     * be created.
     */
    public class JsonTrainTroop {
        public String name;
        public ResInt res;
        public int max;
        public int cur;
        public String input;
        public int id;
        public Date time;
    }
}

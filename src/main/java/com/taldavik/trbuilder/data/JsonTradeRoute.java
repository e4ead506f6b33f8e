package com.taldavik.trbuilder.data;

import java.util.ArrayList;
import java.util.List;

public class JsonTradeRoute {

    public boolean edit;
    public String desc, status;
    public boolean enabled = false;
    public List<Route> routes = new ArrayList<Route>();
    public List<JsonVillage> villages = new ArrayList<JsonVillage>();

    public JsonTradeRoute() {
    }

    public static class Route {
        public int id;
        public boolean enable;
        public String startTime;
        public String target;
        public ResInt res;
        public String merchants;
    }

    /**
     * The flags are copied first, so the incoming enabled and edit values decide what gets
     * replaced below.
     */
    public void mergeFrom(JsonTradeRoute source) {
        this.enabled = source.enabled;
        this.edit = source.edit;

        // When enabled, the routes are replaced as a whole. A null list in source leaves them
        // empty.
        if (this.enabled) {
            this.routes.clear();
            if (source.routes != null) this.routes.addAll(source.routes);
        }

        if (this.edit) {
            this.villages.clear();
            if (source.villages != null) this.villages.addAll(source.villages);
        }

        // A null desc or status in source keeps the current text.
        if (source.desc != null)   this.desc = source.desc;
        if (source.status != null) this.status = source.status;
    }

    /**
     * Returns the first route with this id, or null if there is none.
     */
    public Route findRoute(int id) {
        for (Route r: routes) {
            if (r.id == id) return r;
        }

        return null;
    }
}

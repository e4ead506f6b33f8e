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
    public void mergeFrom(JsonTradeRoute d) {
        this.enabled = d.enabled;
        this.edit = d.edit;

        // When enabled, the routes are replaced as a whole. A null list in d leaves them empty.
        if (this.enabled) {
            this.routes.clear();
            if (d.routes != null) this.routes.addAll(d.routes);
        }

        if (this.edit) {
            this.villages.clear();
            if (d.villages != null) this.villages.addAll(d.villages);
        }

        // A null desc or status in d keeps the current text.
        if (d.desc != null)   this.desc = d.desc;
        if (d.status != null) this.status = d.status;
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

/*
 * Pairs two lists of key/value items, one for app state and one for log entries. The getters hand
 * back the same list objects the constructor was given, so changes a caller makes to them show
 * through.
 */
package com.instabug.library.model;

import java.util.ArrayList;

/**
 * The app's state when the issue happened: its state items and its log items.
 */
public class State {
    private final ArrayList<StateItem> stateItems;
    private final ArrayList<StateItem> logsItems;

    public State(ArrayList<StateItem> stateItems, ArrayList<StateItem> logsItems) {
        this.stateItems = stateItems;
        this.logsItems = logsItems;
    }

    public ArrayList<StateItem> getStateItems() {
        return stateItems;
    }

    public ArrayList<StateItem> getLogsItems() {
        return logsItems;
    }

    /**
     * A key with an untyped value; the value can be any object, including null.
     */
    public static class StateItem {
        private final String key;
        private final Object value;

        public StateItem(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }
}

package com.dalveria.PureChat.api.models;

import java.io.Serializable;

/**
 * This class is a parser class aka dto that is used to exchange data over API with Restful services.
 * Contains a class used to retain Visitor History data and information.
 */
public class History implements Serializable {

    public int HistoryType;
    /**
     * HistoryClass uses the HISTORY_SESSION to HISTORY_SOURCE codes, while HistoryType uses the
     * VISITED, LOADER and SPINNER codes.
     */
    public int HistoryClass = 0;

    public static final int HISTORY_SESSION = 0;
    public static final int HISTORY_ACTIVITY = 1;
    public static final int HISTORY_CONVERSATION = 2;
    public static final int HISTORY_EMAIL = 3;
    public static final int HISTORY_SOURCE = 4;
    /**
     * VISITED shares 0 with SESSION and LOADER shares 2 with CONVERSATION, so read each field with
     * its own set of codes.
     */
    public static final int HISTORY_VISITED = 0;
    public static final int HISTORY_LOADER = 2;
    public static final int HISTORY_SPINNER = 3;

    /**
     * Keeps 0 and 2; any other value becomes HISTORY_SPINNER (3).
     */
    public void setHistoryType(int type) {
        HistoryType = type;
        if (HistoryType == HISTORY_VISITED || HistoryType == HISTORY_LOADER) return;
        HistoryType = HISTORY_SPINNER;
    }

    public void setHistoryClass(int historyClass) {
        HistoryClass = historyClass;
    }
}

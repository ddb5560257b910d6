/*
 * Gson model for a response carrying a language code and one page of Event results, mapped from
 * the keys lang and events. The fields are package-private, so classes in this package can read
 * them without the getters.
 */
package com.solvimex.cwdb.entity.event;

import com.google.gson.annotations.SerializedName;
import com.solvimex.cwdb.entity.common.PaginationResult;

@SuppressWarnings("unused")
public class EventSetWrapper {

    @SerializedName("lang")
    String lang;

    @SerializedName("events")
    PaginationResult<Event> events;

    public EventSetWrapper(String lang, PaginationResult<Event> events) {
        this.lang = lang;
        this.events = events;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public PaginationResult<Event> getEvents() {
        return events;
    }

    public void setEvents(PaginationResult<Event> events) {
        this.events = events;
    }
}

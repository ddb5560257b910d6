/*
 * Gson model holding one Event and its language code, with no accessors.
 */
package com.solvimex.cwdb.entity.event;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class EventWrapper {

    @SerializedName("lang")
    String lang;

    @SerializedName("event")
    Event event;
}

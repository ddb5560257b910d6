package com.solvimex.cwdb.entity.type;

import com.google.gson.annotations.SerializedName;

/**
 * A writer type: its id and its label in the requested language.
 */
@SuppressWarnings("unused")
public class WriterType {

    @SerializedName("writer_type_id")
    private int writerTypeId;
    @SerializedName("value")
    private String value;

    public int getWriterTypeId() {
        return writerTypeId;
    }

    public void setWriterTypeId(int writerTypeId) {
        this.writerTypeId = writerTypeId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

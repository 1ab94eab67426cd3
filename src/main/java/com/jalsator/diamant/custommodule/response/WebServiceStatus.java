/*
 * Serializable, builder-made record of a dialog's id, step number and timestamp, plus the
 * WebService entries attached to it.
 */
package com.jalsator.diamant.custommodule.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@ToString
public class WebServiceStatus implements Serializable{

    private static final long serialVersionUID = -7399344732732466051L;

    private String dialogId;
    private int step;
    private long dialogTimestamp;

    /**
     * Starts as an empty ArrayList; the getter returns this same list, so callers can add to it.
     */
    @Builder.Default
    private List<WebService> webServices = new ArrayList<>();

    /**
     * Only these three fields can change after building, and webServices has no setter.
     */
    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setDialogTimestamp(long dialogTimestamp) {
        this.dialogTimestamp = dialogTimestamp;
    }
}

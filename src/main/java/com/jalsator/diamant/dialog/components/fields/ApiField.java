/*
 * Carries one field's value and status as a backend action returns them, with Lombok builder
 * defaults of empty strings, an empty list and UNDEFINED; Field reads only value and status.
 */
package com.jalsator.diamant.dialog.components.fields;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ApiField {

    @Builder.Default
    private String name = "";
    @Builder.Default
    private String value = "";
    @Builder.Default
    private List<String> values = new ArrayList<>();
    @Builder.Default
    private String droppedValue = "";
    @Builder.Default
    private FieldStatus status = FieldStatus.UNDEFINED;
    @Builder.Default
    private String profileExpireString = "";
    private boolean valueFresh;
}

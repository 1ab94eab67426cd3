/*
 * Describes an inference by the names of its input and inferred fields, and resolves those names
 * to Field objects from a FieldsContainer on request. The field lists stay empty until the two
 * setters are called with a container, and getCopy rebuilds from the names only.
 */
package com.jalsator.diamant.dialog.knowledgebase;

import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@EqualsAndHashCode
public class Inference {
    private final String name;
    private final List<String> inputFieldNames;
    private final List<String> inferredFieldNames;
    private List<Field> inferredFields;
    private List<Field> inputFields;
    @Setter private boolean isCalledAtThisStep;

    @Builder
    private Inference(String name, List<String> inputFields, List<String> inferredFields){
        this.name = name;
        // The name lists are kept as read-only views, so the getters cannot be used to change
        // them.
        this.inputFieldNames = Collections.unmodifiableList(inputFields);
        this.inferredFieldNames = Collections.unmodifiableList(inferredFields);
        this.inferredFields = new ArrayList<>();
        this.inputFields = new ArrayList<>();
    }

    public void setInferredFields(FieldsContainer fieldsContainer){
        // Names the container cannot find map to null and are dropped, so the result can be
        // shorter than the name list.
        this.inferredFields = inferredFieldNames.stream().map(fieldsContainer::findField).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public void setInputFields(FieldsContainer fieldsContainer){
        this.inputFields = inputFieldNames.stream().map(fieldsContainer::findField).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public Inference getCopy(){
        // The copy starts with empty resolved field lists and the flag false.
        return Inference.builder().name(name).inputFields(inputFieldNames).inferredFields(inferredFieldNames).build();
    }
}

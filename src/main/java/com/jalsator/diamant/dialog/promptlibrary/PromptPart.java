/*
 * Describes one part of a prompt: its type, text, the field it realizes and how it is selected
 * through a condition field and value, a weight or a default flag. Instances come only from
 * PromptPartBuilder. The constructor copies the builder's values and, for DYNAMIC parts, appends a
 * '#'-delimited placeholder to the prompt. Only weight can change after construction.
 */
package com.jalsator.diamant.dialog.promptlibrary;

public class PromptPart {

    private PromptPartType type;
    private String field;
    private String realizeType;
    private String prompt;
    private String conditionField;
    private SelectionType selection;
    private String conditionValue;
    private int weight;
    private boolean defaultFlag;

    private PromptPart(PromptPartBuilder builder){
        this.type = builder.type;
        // A null prompt becomes "", so the dynamic suffix never produces "null#...".
        this.prompt= builder.prompt == null ? "" : builder.prompt;
        this.field = builder.field;
        this.realizeType = builder.realizeType;
        this.selection = builder.selection;
        this.conditionField = builder.conditionField;
        this.conditionValue = builder.conditionValue;
        this.weight = builder.weight;
        this.defaultFlag = builder.defaultFlag;
        // Must run after all fields are copied because it reads realizeType and conditionField.
        // type must be non-null, since a switch on null throws NullPointerException.
        resolveDynamic();
    }

    private void resolveDynamic() {
        switch (this.type){
            case DYNAMIC:
                // With prompt "", realizeType "R" and conditionField "F", the prompt becomes
                // "#R_F#".
                this.prompt+="#"+realizeType+"_"+conditionField+"#";
                break;
            default:
                break;
        }
    }

    public PromptPartType getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    public String getRealizeType() {
        return realizeType;
    }

    public String getPrompt() {
        return prompt;
    }

    String getConditionField() {
        return conditionField;
    }

    public SelectionType getSelection() {
        return selection;
    }

    String getConditionValue() {
        return conditionValue;
    }

    public boolean isDefault() {
        return defaultFlag;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight=weight;
    }

    public PromptPart getCopy() {
        PromptPart copy = new PromptPartBuilder().type(this.type).field(this.field).realizeType(this.realizeType).prompt(this.prompt).conditionField(this.conditionField).conditionValue(this.conditionValue).selection(this.selection).weight(this.weight).isDefault(this.defaultFlag).build();
        // build() runs resolveDynamic again on the resolved prompt, turning "#R_F#" into
        // "#R_F##R_F#" for DYNAMIC parts, and this line puts the original text back.
        copy.prompt = this.prompt;
        return copy;
    }

     /**
      * Holds values until build. Unset fields keep Java defaults (null, 0, false), and one builder
      * can be built more than once.
      */
     public static class PromptPartBuilder{

        private PromptPartType type;
        private String field;
        private String realizeType;
        private String prompt;
        private String conditionField;
        private SelectionType selection;
        private String conditionValue;
        private int weight;
        private boolean defaultFlag;

        public PromptPartBuilder() {
        }

        public PromptPart build(){
            return new PromptPart(this);
        }

         public PromptPartBuilder type(PromptPartType type) {
             this.type = type;
             return this;
         }

         public PromptPartBuilder field(String field) {
             this.field = field;
             return this;
         }

         public PromptPartBuilder realizeType(String realizeType) {
             this.realizeType = realizeType;
             return this;
         }

         public PromptPartBuilder prompt(String prompt) {
             this.prompt = prompt;
             return this;
         }

         public PromptPartBuilder conditionField(String conditionField) {
             this.conditionField = conditionField;
             return this;
         }

         public PromptPartBuilder selection(SelectionType selection) {
             this.selection = selection;
             return this;
         }

         public PromptPartBuilder conditionValue(String conditionValue) {
             this.conditionValue = conditionValue;
             return this;
         }

         public PromptPartBuilder weight(int weight) {
             this.weight = weight;
             return this;
         }

         public PromptPartBuilder isDefault(boolean defaultFlag) {
             this.defaultFlag = defaultFlag;
             return this;
         }
     }
}

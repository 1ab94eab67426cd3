/*
 * Reads the DIALOGACT field's instances, each holding an act value and optionally entity features
 * with a "scope" entry. The request checks and isChangeReferent look for any instance with a
 * matching value. isIntentRejected and getChangeReferent read the scope feature to link an act to
 * another field.
 */
package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class DialogAct extends Field {

    public static final String FIELD_NAME = "DIALOGACT";

    public static final String VALUE_ACCEPT = "ACCEPT";
    public static final String VALUE_REJECT = "REJECT";
    public static final String VALUE_REQUEST = "REQUEST";
    public static final String VALUE_REPEAT_REQUEST = "REPEAT_REQUEST";

    private static final String CHANGE_REFERENT_VALUE = "CHANGE_REFERENT";
    private static final String HOLD_VALUE = "HOLD";
    private static final String GREET_VALUE = "GREET";
    private static final String AGENT_REQUEST_VALUE = "AGENT_REQUEST";

    private static final String ENTITY_SCOPE_KEY = "scope";

    public DialogAct(Application app) {
        super(FIELD_NAME, null, app, "None");
    }

    @Override
    public DialogAct getCopy() {
        return new DialogAct(this.app);
    }

    /**
     * True only when the instances include both an ACCEPT value and a REJECT value; a null or
     * empty instance list gives false.
     */
    public boolean containsBothAcceptAndRejectValues() {
        if (CollectionUtils.isEmpty(this.fieldInstances)) {
            return false;
        }
        boolean acceptExists = this.fieldInstances.stream().anyMatch(field -> VALUE_ACCEPT.equals(field.getValue()));
        boolean rejectExists = this.fieldInstances.stream().anyMatch(field -> VALUE_REJECT.equals(field.getValue()));
        return acceptExists && rejectExists;
    }

    public boolean isIntentRejected() {
        // Rejection is read from the first instance whose scope is the Intent field's name. A
        // REJECT scoped elsewhere, or one with no scope, does not count.
        FieldInstance intentInstance = findInstanceByScope(IntentField.FIELD_NAME);
        return intentInstance != null && VALUE_REJECT.equals(intentInstance.getValue());
    }

    /**
     * Instances with null or empty features are skipped; the first match wins, and null means none
     * matched.
     */
    private FieldInstance findInstanceByScope(String scope) {
        for (FieldInstance instance : this.fieldInstances) {
            Map<String, String> features = instance.getEntityFeatures();
            if (MapUtils.isNotEmpty(features) && scope.equals(features.get(ENTITY_SCOPE_KEY))) {
                return instance;
            }
        }
        return null;
    }

    /**
     * Collects each instance's non-empty scope in instance order, keeping duplicates; instances
     * without features or scope add nothing.
     */
    public List<String> getChangeReferent() {
        List<String> changeValues = new ArrayList<>();

        for(FieldInstance instance : this.fieldInstances) {
            Map<String, String> features =  instance.getEntityFeatures();
            if (MapUtils.isNotEmpty(features) && StringUtils.isNotEmpty(features.get(ENTITY_SCOPE_KEY))) {
                changeValues.add(features.get(ENTITY_SCOPE_KEY));
            }
        }

        return changeValues;
    }

    /**
     * Like the next three checks, this is true if any instance carries the value, whatever its
     * scope.
     */
    public boolean isAgentRequest() {
        return this.fieldInstances.stream().anyMatch(field -> AGENT_REQUEST_VALUE.equals(field.getValue()));
    }

    public boolean isHoldRequest() {
        return this.fieldInstances.stream().anyMatch(field -> HOLD_VALUE.equals(field.getValue()));
    }

    public boolean isGreetRequest() {
        return this.fieldInstances.stream().anyMatch(field -> GREET_VALUE.equals(field.getValue()));
    }

    public boolean isChangeReferent() {
        return this.fieldInstances.stream().anyMatch(field -> CHANGE_REFERENT_VALUE.equals(field.getValue()));
    }

    @Override
    public boolean equals(Object obj) { return super.equals(obj); }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}

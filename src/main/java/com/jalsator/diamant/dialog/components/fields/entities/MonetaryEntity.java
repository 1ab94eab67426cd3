/*
 * A field entity that adds a Currency to what Entity holds; getCopy builds an equivalent instance
 * from the current values of this one.
 */
package com.jalsator.diamant.dialog.components.fields.entities;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldType;
import com.jalsator.diamant.dialog.components.fields.enums.entities.AutoUpdate;
import com.jalsator.diamant.dialog.components.fields.enums.entities.monetaryentities.Currency;

public class MonetaryEntity extends Entity {

    public static final String MONETARY_TAG = "monetary";

    private Currency currency;

    public MonetaryEntity(String name, String fieldRealizerName, boolean flagNoTracking, String initialValue, int storeValueToProfile, boolean restoreValueFromProfile, String profileExpireStr, String logMask, Application app, String defaultCookType, AutoUpdate autoUpdate, Currency currency, FieldType fieldType) {
        super(name, fieldRealizerName, flagNoTracking, initialValue, storeValueToProfile, restoreValueFromProfile, profileExpireStr, logMask, app, defaultCookType, autoUpdate, fieldType);
        this.currency = currency;
    }

    @Override
    public Field getCopy() {
        // The copy is rebuilt through the constructor from Field's getters, while currency, app
        // and fieldType are passed as the references this instance holds; only state passed here
        // or set just below reaches the copy from this method.
        Field toReturn = new MonetaryEntity(getName(), getRealizerName(), isFlagNoTracking(), getInitialValue(), getStoreValueToProfile(), isRestoreValueFromProfile(), getProfileExpireStr(), getLogMask(), app, getDefaultCookType(), getAutoUpdate(), currency, fieldType);
        // The realizer, custom module and related intents and targets are not constructor
        // arguments, so they are set after construction, handing the copy whatever objects the
        // getters return.
        toReturn.setFieldRealizer(getFieldRealizer());
        toReturn.setCustomModule(getCustomModule());
        toReturn.setRelatedIntents(getRelatedIntents());
        toReturn.setRelatedTargets(getRelatedTargets());
        return toReturn;
    }

    public Currency getCurrency() {
        return this.currency;
    }
}

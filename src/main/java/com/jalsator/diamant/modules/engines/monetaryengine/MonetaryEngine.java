/*
 * Fills the dialog's monetary amount field from recognised entities and builds new entities for
 * that field. process first resets the created-entity list. It then copies the first instance
 * value of every original entity whose name equals the field name into the field. Last, it
 * registers the container's monetary entities for automatic update.
 */
package com.jalsator.diamant.modules.engines.monetaryengine;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.entities.Entity;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.engines.Engine;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntity;

import java.util.ArrayList;
import java.util.List;

public class MonetaryEngine extends Engine {

    private Field monetaryAmountField;

    public MonetaryEngine(Application app, DialogLogger logger, FieldsContainer fieldList) {
        super(app, logger, fieldList);
        this.monetaryAmountField = fieldList.getMonetaryAmountField();
    }

    @Override
    public void process() {
        logMessage(getOriginalDiamantEntities().toString());
        setCreatedDiamantEntities(new ArrayList<>());
        updateFieldFromEntities(getOriginalDiamantEntities());
        addAutoUpdateEntities(getFieldsContainer().getMonetaryEntities());
    }

    private void updateFieldFromEntities(List<DiamantEntity> diamantEntities) {
        for (DiamantEntity entity : diamantEntities) {
            // Matching is by exact, case-sensitive name; when several entities match, each one
            // updates the field in turn, in list order.
            if (entity.getEntityName().equals(monetaryAmountField.getName())) {
                String amount = entity.getFirstInstanceValue();
                monetaryAmountField.updateInstanceValue(amount);
            }
        }
    }

    @Override
    public DiamantEntity createEntity(Entity entity) {
        return createEntityFromField(monetaryAmountField, entity);
    }
}

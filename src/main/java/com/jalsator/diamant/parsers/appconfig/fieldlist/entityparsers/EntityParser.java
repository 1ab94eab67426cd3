/*
 * Turns attributes of a DOM entity node into value objects: parseMonetaryEntity yields a
 * MonetaryEntityInfo and parseTemporalEntity a TemporalEntityInfo. Monetary parsing does not throw
 * and falls back to USD. Temporal parsing rejects an unsupported unitType with an
 * ApplicationException and fills the other three settings with defaults when their attributes are
 * absent or not recognised.
 */
package com.jalsator.diamant.parsers.appconfig.fieldlist.entityparsers;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.components.fields.FieldType;
import com.jalsator.diamant.dialog.components.fields.enums.entities.monetaryentities.Currency;
import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.AutoResolution;
import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.ResolutionDirection;
import com.jalsator.diamant.dialog.components.fields.enums.entities.temporalentities.UnitType;
import com.jalsator.diamant.parsers.GenericParser;

import org.w3c.dom.Node;

public class EntityParser
{
    /**
     * Reads the currency attribute through Currency.getEnum, and any value that maps to
     * UNSUPPORTED is replaced with USD, so UNSUPPORTED is never stored in the result.
     */
    public static MonetaryEntityInfo parseMonetaryEntity(Node monetaryNode, String entityName)
    {
        Currency currency;
        currency = Currency.getEnum(GenericParser.getAttributeValue(monetaryNode, "currency"));
        if (Currency.getEnum(GenericParser.getAttributeValue(monetaryNode, "currency")) == Currency.UNSUPPORTED)
        {
            currency = Currency.USD;
        }
        return new MonetaryEntityInfo(currency);
    }

    public static TemporalEntityInfo parseTemporalEntity(Node temporalNode, String entityName)
            throws ApplicationException
    {
        UnitType unitType;
        unitType = UnitType.getEnum(GenericParser.getAttributeValue(temporalNode, "unitType"));
        // unitType has no default: an unrecognised value stops parsing, and the message quotes the
        // entity name and the raw attribute text.
        if (unitType == UnitType.UNSUPPORTED)
        {
            throw new ApplicationException(FieldType.TEMPORAL_ENTITY + " '" + entityName + "' " + "with unsupported " + "unitType" + ": " + GenericParser.getAttributeValue(temporalNode, "unitType"));
        }
        ResolutionDirection resolutionDirection = ResolutionDirection.FORWARD;
        String resolutionDirectionAtr = GenericParser.getAttributeValue(
                temporalNode,
                "resolutionDirection");
        // A missing or unrecognised direction keeps FORWARD instead of failing; autoResolution
        // below follows the same rule with ON as its default.
        if (resolutionDirectionAtr != null
            && ResolutionDirection.UNSUPPORTED != ResolutionDirection.getEnum(resolutionDirectionAtr))
        {
            resolutionDirection = ResolutionDirection.getEnum(resolutionDirectionAtr);
        }
        AutoResolution autoResolution = AutoResolution.ON;
        String autoResolutionAtr = GenericParser.getAttributeValue(temporalNode, "autoResolution");
        if (autoResolutionAtr != null
            && AutoResolution.UNSUPPORTED != AutoResolution.getEnum(autoResolutionAtr))
        {
            autoResolution = AutoResolution.getEnum(autoResolutionAtr);
        }
        boolean shiftInvalidDate = false;
        String shiftInvalidDateAtr = GenericParser.getAttributeValue(temporalNode, "shiftInvalidDate");
        // Boolean.parseBoolean accepts only "true" ignoring case, so "TRUE" gives true while "yes"
        // or "1" gives false.
        if (shiftInvalidDateAtr != null)
        {
            shiftInvalidDate = Boolean.parseBoolean(shiftInvalidDateAtr);
        }
        return new TemporalEntityInfo(unitType, resolutionDirection, autoResolution, shiftInvalidDate);
    }

}

/*
 * Carries the currency chosen by EntityParser.parseMonetaryEntity; it is set once in the
 * constructor and only read afterwards.
 */
package com.jalsator.diamant.parsers.appconfig.fieldlist.entityparsers;

import com.jalsator.diamant.dialog.components.fields.enums.entities.monetaryentities.Currency;

public class MonetaryEntityInfo
{
    private Currency currency;

    public MonetaryEntityInfo(Currency currency)
    {
        this.currency = currency;
    }

    /**
     * @return the currency
     */
    public Currency getCurrency()
    {
        return currency;
    }

}

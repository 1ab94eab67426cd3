/*
 * Concrete CustomModuleAdaptor that adds nothing, for when only default behaviour is needed.
 */
package com.jalsator.diamant.custommodule;

public class DefaultCustomModuleAdaptor extends CustomModuleAdaptor {
}

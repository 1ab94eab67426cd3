/*
 * One operation that acts on a FieldsContainer in place and returns nothing.
 */
package com.jalsator.diamant.dialog.knowledgebase;

import com.jalsator.diamant.dialog.components.fields.FieldsContainer;

public interface PredictionMaker {
    
	void predictValues(FieldsContainer fieldsContainer);
	
}

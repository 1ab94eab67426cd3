/*
 * Holds a slot's name, realize type and obligatory flag, all set once in the constructor and
 * exposed only through getters; toString shows the name and the realize type.
 */
package com.jalsator.diamant.dialog.components.reactions.data;

public class ReferenceSlot {
	private String name;
	private String realizeType;
	private boolean obligatory;

	public ReferenceSlot(String name, String realizeType, boolean obligatory) {
		this.name = name;
		this.realizeType = realizeType;
		this.obligatory = obligatory;
	}

	public String getName() {
		return name;
	}

	public String getRealizeType() {
		return realizeType;
	}

	public boolean isObligatory() {
		return obligatory;
	}

	@Override
	public String toString() {
		return "ReferenceSlot: " + name + " [" + realizeType + "]";
	}

}

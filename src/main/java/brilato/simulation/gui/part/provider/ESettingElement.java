/*
 * Tags each settings row with its kind and records the class of the key that its inner entry uses.
 */
package brilato.simulation.gui.part.provider;

import brilato.consensusmodel.definition.EResultElements;

public enum ESettingElement {
	ProblemElement(EResultElements.class),  
	Configuration(String.class),
	Behavior(String.class);
	
	private Class<?> keyClass;
	
	ESettingElement(Class<?> keyClass){
		this.keyClass = keyClass;
	}
	
	public Class<?> getKeyClass(){
		return keyClass;
	}
}

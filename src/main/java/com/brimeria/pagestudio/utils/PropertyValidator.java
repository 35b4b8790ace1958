/*
 * Decides whether a submitted value fits the rules a component property declares: whether it is
 * mandatory, its type, its size and its allowed values. The single-value checkProperty treats null
 * or empty input as missing, then picks a type-specific check from the property type. The array
 * overload does the same for list properties. Each check returns false at the first broken rule
 * and logs why at debug level, while property types it does not recognise are accepted. Range
 * checks for strings, single-value lists and lists all go through checkRange.
 */
package com.brimeria.pagestudio.utils;

import com.brimeria.pagestudio.components.IComponentProperty;
import com.brimeria.pagestudio.components.configuration.ConfigurationEntryFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***************************************************************************************
 * This single point of authority should be used to ensure that component properties are
 * correctly validated. Any future changes to the validation of component properties
 * should be done within this file.
 * 
 * Any method that checks component inputs should invoke one of the checkProperty methods.
 * 
 */
public class PropertyValidator {
	private static final Log log = LogFactory.getLog(PropertyValidator.class);
	
	/**
	 * Missing input passes unless the mandatory flag reads true in any letter case. Otherwise the
	 * type string, compared case-insensitively, picks the check, and any other type returns true.
	 */
	public static boolean checkProperty(IComponentProperty prop, String value) {
		
		if(log.isDebugEnabled()) {
			log.debug("Validating against property: " + prop.getName());
			log.debug("Default value: "+ prop.getDefaultValue());
			log.debug("Size: " + prop.getSize());
			log.debug("Mandatory: " + prop.isMandatory());
			log.debug("Range: " + prop.getRange());
		}
		
		if(value == null || value.equals("")) {
			if(prop.isMandatory().equalsIgnoreCase("true")) {
				log.debug("The property [" + prop.getName()+ "] is Mandatory and has been set with no value.");
				return false;
			}
			
			return true;
		}

		if(prop.getType().equalsIgnoreCase("string")) {
			return validateAgainstString(prop, value);
			
		} else if(prop.getType().equalsIgnoreCase("numeric")) {
			return validateAgainstNumeric(prop, value);			
			
		} else if(prop.getType().equalsIgnoreCase("singlevaluelist")) {
			return validateAgainstSingleValueList(prop, value);
			
		} else if(prop.getType().equalsIgnoreCase("itemKey")) {
			return validateAgainstItemKey(prop, value);
		}
		
		return true;
	}
	
	/**
	 * With no range configured any value is allowed; otherwise the value must match one of the
	 * range entries.
	 */
	private static boolean validateAgainstSingleValueList(IComponentProperty prop, String value) {
		if(prop.getRange() != null && !prop.getRange().equals("")) {
			
			return checkRange(prop, value);
		}
		
		return true;		
	}
	
	/**
	 * Stops at the first element outside the range; an empty array has nothing to check and
	 * passes.
	 */
	private static boolean validateAgainstList(IComponentProperty prop, String[] values) {
		if(prop.getRange() != null && !prop.getRange().equals("")) {
			for(int i = 0; i < values.length; i++) {
				String element = values[i];
				if(!checkRange(prop, element)) {
					log.debug("The property [" + prop.getName() + "] with value [" +
							element+ "] is not within the permitted range.");
					return false;
				}
			}
		}
		
		return true;		
	}	
	
	/**
	 * Only the format matters here: the value must be a whole or decimal number such as 42 or
	 * -7.5, and the property's size and range are not consulted.
	 */
	private static boolean validateAgainstItemKey(IComponentProperty prop, String value) {
		if(!isNumeric(value)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Size here is an upper bound on the number's value, not on its length: with size 100, 99.5
	 * passes and 150 fails.
	 */
	private static boolean validateAgainstNumeric(IComponentProperty prop, String value) {
		if(!isNumeric(value)) {
			log.debug("The property [" + prop.getName()	+ "] is numeric and has been set with value [" 
					+ value+ "] which is not numeric.");
			return false;
		}
		
		int validSizeAtt = 0;
		// A size that is missing or not an integer leaves validSizeAtt at 0, which turns the bound
		// off; a size of 0 does the same.
		try {
			validSizeAtt = Integer.parseInt(prop.getSize()); 
		} catch(NumberFormatException nfe) {
			log.debug("The property [" + prop.getName() + "] has an invalid size attribute" +
					" been set with value [" + prop.getSize() + "].");
		}
		
		// isNumeric accepts decimals, so compare as a double
		if (validSizeAtt != 0 && Double.parseDouble(value) > validSizeAtt) {
			log.debug("The property [" + prop.getName()	+ "] is numeric with value ["
				+ value+ "] which is greater than the permissable size [" + prop.getSize() + "].");
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * For strings the size limits the character count: with size 5, hello passes and hellos fails.
	 * A non-integer or zero size means no length limit, and the range check runs only after the
	 * length check passes.
	 */
	private static boolean validateAgainstString(IComponentProperty prop, String value) {
		int validSizeAtt = 0;
		try {
			validSizeAtt = Integer.parseInt(prop.getSize()); 
		} catch(NumberFormatException nfe) {
			log.debug("The property [" + prop.getName() + "] has an invalid size attribute" +
					" been set with value [" + prop.getSize() + "].");
		}
		
		if (validSizeAtt != 0 && value.length() > validSizeAtt) {
			log.debug("The property [" + prop.getName()	+ "] is numeric with value ["
				+ value+ "] which is greater than the permissable size [" + prop.getSize() + "].");
			return false;
		}
		
		if(prop.getRange() != null && !prop.getRange().equals("")) {
			if(!checkRange(prop, value)) {
			log.debug("The property [" + prop.getName() + "] with value [" +
					value+ "] is not within the permitted range.");
			return false;
			}
		}
		
		return true;		
		
	}	
	
	/**
	 * Splits the configured range with ConfigurationEntryFactory.splitListValues and accepts the
	 * value if it equals any entry once both are trimmed, so ' red ' matches 'red'. Null entries
	 * are skipped, and an empty result rejects every value.
	 */
	private static boolean checkRange(IComponentProperty prop, String value) {
		String []validValues = ConfigurationEntryFactory.splitListValues(prop.getRange()); 
		
		for(int i=0; i < validValues.length; i++) {
			if((validValues[i] != null) && value.trim().equals(validValues[i].trim())) {
				return true;
			}
		}
		
		return false;		
	}
	
	/**
	 * Accepts an optional sign, one or more digits and an optional fraction with at least one
	 * digit: +3.25 and 10 pass, while 1., .5 and 1e3 do not.
	 */
	private static boolean isNumeric(String string) {
		return string.matches("^[-+]?\\d+(\\.\\d+)?$");
	}
	
	/**
	 * Check properties which have multiple selections like a list
	 */
	public static boolean checkProperty(IComponentProperty prop, String[] values) {
		if(log.isDebugEnabled()) {
			log.debug("Validating against property: " + prop.getName());
			log.debug("Default value: "+ prop.getDefaultValue());
			log.debug("Size: " + prop.getSize());
			log.debug("Mandatory: " + prop.isMandatory());
			log.debug("Range: " + prop.getRange());
		}
		
		// Only a null array counts as missing here; an empty array goes on to the list check.
		if(values == null) {
			if(prop.isMandatory().equalsIgnoreCase("true")) {
				log.debug("The property [" + prop.getName()+ "] is Mandatory and has been set with no value.");
				return false;
			}
			
			return true;
		}
		
		// Only the list type is checked for multi-valued input; every other type passes.
		if(prop.getType().equalsIgnoreCase("list")) {
			return validateAgainstList(prop, values);
		}
		
		return true;
		
	}
}

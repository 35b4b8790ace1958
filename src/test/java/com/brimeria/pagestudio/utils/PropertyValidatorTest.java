/*
 * Checks PropertyValidator.checkProperty on properties built by property(), named "p", for
 * mandatory handling, string size and range, numeric and itemKey values, and lists checked entry
 * by entry against a "|"-separated range.
 */
package com.brimeria.pagestudio.utils;

import static com.brimeria.pagestudio.utils.PropertyValidator.checkProperty;
import static org.junit.Assert.*;

import com.brimeria.pagestudio.components.ComponentProperty;

import org.junit.Test;

public class PropertyValidatorTest {

	private static ComponentProperty property(String type, String size, String range, String mandatory) {
		ComponentProperty property = new ComponentProperty();
		property.setName("p");
		property.setType(type);
		property.setSize(size);
		property.setRange(range);
		property.setMandatory(mandatory);
		return property;
	}

	@Test // missing values: refused only when mandatory, for single values and lists
	public void missingValuesAreRefusedOnlyWhenMandatory() {
		// "TRUE" and "true" are both expected to mark a property as mandatory.
		ComponentProperty mandatory = property("numeric", null, null, "TRUE");
		assertFalse(checkProperty(mandatory, (String) null));
		assertFalse(checkProperty(mandatory, ""));
		assertFalse(checkProperty(property("list", null, null, "true"), (String[]) null));
		ComponentProperty optional = property("numeric", null, null, "false");
		assertTrue(checkProperty(optional, ""));
		assertTrue(checkProperty(optional, (String) null));
		assertTrue(checkProperty(property("list", null, "a|b", "false"), (String[]) null));
	}

	@Test
	public void stringsAreCheckedForSizeAndRange() {
		assertTrue(checkProperty(property("string", "3", null, "false"), "abc"));
		assertFalse(checkProperty(property("string", "3", null, "false"), "abcd"));
		// A size that is not a number is expected to impose no limit.
		assertTrue(checkProperty(property("string", "many", null, "false"), "abcd"));
		// The type is expected to match whatever its case, and the value to be trimmed before
		// comparison with the range entries.
		assertTrue(checkProperty(property("String", null, "a|bb", "false"), " bb "));
		assertFalse(checkProperty(property("string", null, "a|bb", "false"), "b"));
		// An empty range is expected to allow any value.
		assertTrue(checkProperty(property("string", null, "", "false"), "b"));
	}

	@Test
	public void numbersAndItemKeysMustBeNumeric() {
		ComponentProperty numeric = property("numeric", "10", null, "false");
		assertTrue(checkProperty(numeric, "-2"));
		assertTrue(checkProperty(numeric, "10"));
		// With size "10", decimals and exponent forms are refused, yet with no size, "12345.5" is
		// accepted.
		assertFalse(checkProperty(numeric, "10.5"));
		assertFalse(checkProperty(numeric, "1e1"));
		assertFalse(checkProperty(numeric, "ten"));
		assertTrue(checkProperty(property("numeric", null, null, "false"), "12345.5"));
		// Size "1" is expected not to limit an itemKey, which must only be digits.
		assertTrue(checkProperty(property("itemKey", "1", null, "false"), "200"));
		assertFalse(checkProperty(property("itemKey", null, null, "false"), "20a"));
	}

	@Test
	public void listsAreCheckedItemByItemAgainstTheRange() {
		assertTrue(checkProperty(property("singlevaluelist", null, "x|y", "false"), "y"));
		// A single-value list takes one range entry, so the whole range as a value is refused.
		assertFalse(checkProperty(property("singlevaluelist", null, "x|y", "false"), "x|y"));
		assertTrue(checkProperty(property("list", null, "x|y", "false"), new String[] {"y", "x"}));
		assertFalse(checkProperty(property("list", null, "x|y", "false"), new String[] {"x", "z"}));
		assertTrue(checkProperty(property("list", null, null, "false"), new String[] {"z"}));
		// An unknown type is expected to get no size or range check.
		assertTrue(checkProperty(property("other", "1", "x", "false"), "long and out of range"));
	}
}

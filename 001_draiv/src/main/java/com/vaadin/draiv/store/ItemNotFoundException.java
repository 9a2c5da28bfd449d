package com.vaadin.draiv.store;

/**
 * A lookup by caller-supplied name found no item.
 */
public class ItemNotFoundException extends StoreException {

	/**
	 * @param noun
	 *            what wasn't found, shown to the caller
	 * @param name
	 *            the looked-up name
	 */
	public ItemNotFoundException(String noun, String name) {
		// Example: noun "Order" and name "A-1" give "Order 'A-1' not found". A null name prints as
		// "null".
		super(noun + " '" + name + "' not found");
	}
}

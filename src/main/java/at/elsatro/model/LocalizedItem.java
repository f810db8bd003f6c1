/*
 * Contract for objects that provide one display string.
 */
package at.elsatro.model;

public interface LocalizedItem {
	public String getLocalizedString();
}

/*
 * Holds the search type enum, whose numbers are sent as request text.
 */
package net.bribetra.smartmallmobile.datatype;

public class DataTypeEnum {

	/**
	 * Value of the "type" param of the search request.
	 */
	public enum SearchType {

		SHOP(1), CATEGORY(2), OFFERS(3);

		/**
		 * Sent as text through getStringValue, so SHOP gives "1".
		 */
		private int value;

		private SearchType(int value) {
			this.value = value;
		}

		public String getStringValue() {
			return String.valueOf(value);
		}
	}
}

package com.jalsator.diamant.application.appdata;

/**
 * Only the "ucid" type is supported. Any other type leaves the options invalid and gives an error
 * message.
 */
public class ConnectionIdOptions {
	private static final String UCID_TYPE = "ucid";
	/**
	 * The default URL parameter the connection id is read from, unless setUrlParam overrides it.
	 */
	private String urlParam = "userToUser";
	private String toField = null;
	private boolean valid;
	private String errorMessage;
	
	/**
	 * Matching is case-insensitive, so "UCID" is accepted. A null type is invalid and reads "type
	 * 'null' is unknown".
	 */
	public ConnectionIdOptions(String type){
		if (UCID_TYPE.equalsIgnoreCase(type)){
			this.valid = true;
		}else{
			this.valid = false;
			this.errorMessage = " type '"+ type +"' is unknown.";
		}
	}

	public void setUrlParam(String urlParam){
		this.urlParam = urlParam;
	}
	
	public void setToField(String toField){
		this.toField = toField;
	}

	public boolean isValid(){
		return valid;
	}
	
	/**
	 * null when the options are valid.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	@Override
	public String toString() {
		if (valid){
			String ret ="type: ucid urlParam:" + urlParam;
			if (toField!=null && !toField.isEmpty()){
				ret += " toField:" + toField;
			}
			return ret;
		}
		return "Invalid option: " + errorMessage;
	}
	
	public String getUrlParam() {
		return urlParam;
	}

	public String getToField() {
		return toField;
	}
	
	
	/**
	 * Extracts the UCID and the optional user data from a User to User value.
	 *
	 * @return null if no valid ucid is found, otherwise an array whose first element is the ucid
	 *         and whose second element, if present, is the user data
	 */
	public static String[] parseUcidFromUserToUser(String userToUser) {
		
		if (userToUser == null) {
			return null;
		}
		
		int idx; 
		
		// Only the text before the first ';' is used, for example "FA08...;x=1" becomes "FA08...".
		idx = userToUser.indexOf(';');
		if (idx > 0) {
			userToUser = userToUser.substring(0, idx);
		}
		
		/**
		 * FA08 identifies the UCID, FB08 identifies the UserData.
		 * Both are of the form [TAG]08[16 HEX DIGITS 0-F].
		 * 
		 * When a valid FB08 is found, the string is cut so that only the part before it remains.
		 */
		String userData = null;
		idx = userToUser.indexOf("FB08");
		// Each FB08 tag is tried in turn. Because toDecimalId needs exactly 16 characters, a tag
		// counts only when it is followed by exactly 16 characters to the end of the string.
		while (idx > 0) {
			userData = userToUser.substring(idx+4);
			userData = toDecimalId(userData);
			if (userData != null) {
				// The user data is cut off, so the UCID below must likewise end exactly 16
				// characters after its FA08.
				userToUser = userToUser.substring(0, idx);
				break;
			}
			
			idx = userToUser.indexOf("FB08", idx+1);
		}
		
		// ucid is mandatory
		idx = userToUser.indexOf("FA08");
		// Without FA08 there is no UCID, and any user data found is discarded.
		if (idx == -1) return null;
		
		// while the ucid does not have 16 numbers! (must not be an empty tag)
		String ucid = null;
		while (idx >= 0) {
			ucid = userToUser.substring(idx + 4);
			ucid = toDecimalId(ucid);
			if (ucid != null) break;
			
			// it means that there are indeed multiple tags but this one isn't good
			idx = userToUser.indexOf("FA08", idx + 1);
		}
		
		if (ucid == null) return null;
		
		if (userData == null) {
			return new String[] {ucid};
		} 
		
		return new String[] {ucid, userData}; 
	}
	
	/**
	 * Splits the 16 hex digits as 4, 4 and 8. The first two groups are padded to 5 decimal digits,
	 * which is the width of FFFF = 65535, and the last group is not padded. For example,
	 * "0001000200000003" gives "00001" + "00002" + "3" = "00001000023". A non-hex digit makes
	 * Long.parseLong throw NumberFormatException, which the callers pass on.
	 */
	private static String toDecimalId (String hexId) {
		if (hexId == null || hexId.length() != 16) {
			return null;
		}
		
		String part;
		String temp;
		part = hexId.substring(0, 4);
		temp = Long.toString(Long.parseLong(part, 16));
		while (temp.length() < 5) {
			temp = "0" + temp;
		}
		String partOne = temp; /// we need to add zeros at the beginning until the length is 5
		
		part = hexId.substring(4, 8);
		temp = Long.toString(Long.parseLong(part, 16));
		while (temp.length() < 5) {
			temp = "0" + temp;
		}
		String partTwo = temp;
		
		part = hexId.substring(8); // until the end of the string
		temp = Long.toString(Long.parseLong(part, 16));
		String partThree = temp; /// we DON'T need to add zeros at the beginning
		
		return partOne + partTwo + partThree;
	}
}

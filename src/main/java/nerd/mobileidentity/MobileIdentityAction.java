package nerd.mobileidentity;

/**
 * One entry in the main action list: an ID the click handler switches on, a displayed name and an
 * optional description.
 */
public class MobileIdentityAction {
	private Integer vActionID = 0;
	private String  vActionName = "";
	private String  vActionDescription = null;
	
	public MobileIdentityAction(Integer cActionID, String cActionName) {
		vActionID = cActionID;
		vActionName = cActionName;
	}
	
	public MobileIdentityAction(Integer cActionID, String cActionName, String cActionDescription) {
		vActionID = cActionID;
		vActionName = cActionName;
		vActionDescription = cActionDescription;
	}
	
	/**
	 * Get action name (displayed)
	 * 
	 * @return  Action name
	 */
	public String getName() {
		return vActionName;
	}
	
	/**
	 * Has action a description?
	 * 
	 * @return  true/false
	 */
	public Boolean hasDescription() {
		// Null and empty descriptions both count as absent, so the adapter hides the description
		// field for either.
		if( vActionDescription != null && vActionDescription.length() > 0 ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Get action description
	 * 
	 * @return  Action description
	 */
	public String getDescription() {
		return vActionDescription;
	}

	/**
	 * Get action ID
	 * 
	 * @return Action ID
	 */
	public Integer getID() {
		return vActionID;
	}
}

/*
 * Codes for when a trigger fires and which kind of action it takes.
 */
package zenvizo.web2host;

public interface TriggerAction {

	static final int 	ON_SEND = 0;
	static final int 	ON_RECEIVE = 1;
  	
	/**
	 * Each name sits at its constant's index, e.g. requestName[ON_RECEIVE] is "ON_RECEIVE".
	 */
	static final String[] requestName = { 
		"ON_SEND", "ON_RECEIVE" 
	};

	static final int	ACTION_JAVA = 0;
	static final int	ACTION_SCREEN = 1;
	static final int	ACTION_URL = 2;
	static final int	ACTION_REFRESH = 3;
	static final int	ACTION_REDIRECT = 4;
  	
	static final String[] actionName = { 
		"ACTION_JAVA", "ACTION_SCREEN", "ACTION_URL",
		"ACTION_REFRESH", "ACTION_REDIRECT"
	};

}

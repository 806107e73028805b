package com.telvofen.openedgemobile.legacy;

/**  
 * ResponseFormat Description:  The enumeration will denote the response format which we will return the response  
 * to the calling form when using OnComplete, the Intent will be the response passed back via the Intent_Extras variable.  
 */  
public enum ResponseFormat {  
  
	/**  
	 * The ITEMIZED option will pass the response back to the calling form as individual string values passed to  
	 * Intent_Extras.  Each value is a separate index within the Intent_Extras.  This will allow the developer to reference the passed in response via direct  
	 * values rather than a XML structure.   
	 */  
	ITEMIZED,  
	/**  
	 * The XML option will pass the response back to the calling form as XML and will expect the invoking form to handle the response in its raw XML format.  
	 */ 
	XML,  
	/**  
	 * The GATEWAY will pass the RAW response back to the calling form without parsing the response.  
	 */
	GATEWAY,  
}

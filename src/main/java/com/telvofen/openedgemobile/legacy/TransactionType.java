package com.telvofen.openedgemobile.legacy;

/**  
 * TransactionType Description:  The enumeration will define the transaction types handled in the app.  
 */  
public enum TransactionType {  
  
	/** NATIVE_PAYMENT_FORM the transaction is being process via the native payment forms (No Hosted Payment Form involved)**/ 
	NATIVE_PAYMENT_FORM,  
	/** CREDITVOID the transaction is a Credit VOID **/
	CREDITVOID,  
	/** CREDITRETURN the transaction is a Credit RETURN **/  
	CREDITRETURN,  
	/** CREDITONLINECAPTURE the transaction is a Credit ONLINECAPTURE **/  
	CREDITONLINECAPTURE,  
	/** CREDITUPDATE the transaction is a Credit UPDATE **/  
	CREDITUPDATE,  
	/** ALIASTRANSACTION the transaction is an Alias Transaction **/  
	ALIASTRANSACTION,  
	/** DTG the transaction is a Direct To Gateway transaction **/  
	DTG,  
	/** OTK the transaction is a One Time Key Transaction **/  
	OTK, 
	/** HPF the transaction is a Hosted Payment Form Transaction **/  
	HPF, 
	/** PROMPT_FOR_CARD the transaction is a Prompt for card Transaction **/
	PROMPT_FOR_CARD,
	/** CARD the transaction is a Card Transaction **/
	CARD,
	/** SETUP the transaction is a Device Setup Transaction **/
	SETUP,
	/** RETRIEVE_VALUE the transaction is a Retrieve Value Transaction **/
	RETRIEVE_VALUE,
	/** NONE **/  
	NONE  
}

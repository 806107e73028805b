/*
 * Starts a transaction from a parameter table, by one of two paths after the usual comm-link,
 * readiness and audio-connect checks. An existing EmvTerminal instance gets the table after its
 * emvOption, checkCardMode and transactionType values are rewritten in place into EmvSwipeTypes
 * values. Without one, recognised keys are TLV-encoded under their own tags, concatenated after a
 * connection-type element and sent as a START_TRANSACTION CommandMessage, which is also kept in
 * DeviceController.pendingCommand. An encoding failure or exception while building reports an
 * error and sends nothing.
 */
package com.bbpos.bbdevice001;

import com.bbpos.a.EmvSwipeTypes;
import java.util.Hashtable;

final class StartTransactionTask implements Runnable {
	/**
	 * On the EmvTerminal path this table is changed in place, so afterwards the caller's table
	 * holds EmvSwipeTypes values instead of EmvTerminal ones.
	 */
	private final Hashtable params;

	StartTransactionTask(Hashtable hashtable) {
		this.params = hashtable;
	}

	@Override
	public final void run() {
		// This stays null unless a transactionType case below matches.
		EmvSwipeTypes.TransactionType transactionType = null;
		if (DeviceController.commLink == null) {
			DeviceController.controller.reportError(
					EmvTerminal.ErrorType.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!DeviceController.controller.isReady()) {
			DeviceController.controller.onNotReady();
			return;
		}
		// Only a disconnected audio link with no EmvTerminal gets a connect attempt. If that
		// attempt fails, run returns silently.
		if (DeviceController.commLink.connectionType == EmvTerminal.ConnectionType.AUDIO
				&& !DeviceController.commLink.connected
				&& EmvTerminal.emvTerminal == null) {
			DeviceController.commLink.connect();
			if (!DeviceController.commLink.connected
					&& EmvTerminal.emvTerminal == null) {
				return;
			}
		}

		if (EmvTerminal.emvTerminal != null) {
			EmvTerminal.EmvOptionMode emvOptionMode = null;
			try {
				// A value under emvOption that is not an EmvOptionMode throws ClassCastException,
				// which the catch below reports as INPUT_INVALID.
				emvOptionMode = (EmvTerminal.EmvOptionMode) params.get("emvOption");
				if (emvOptionMode != null) {
					EmvSwipeTypes.EmvOption emvOption;
					if (emvOptionMode == null) {
						emvOption = null;
					} else {
						// The ordinal is looked up through ParameterMapper's array: 1 gives START
						// and 2 gives START_WITH_FORCE_ONLINE. Any other result leaves emvOption
						// null, and Hashtable.put then throws NullPointerException, which is
						// reported as INPUT_INVALID.
						switch (ParameterMapper.access$3500()[emvOptionMode
								.ordinal()]) {
						case 1:
							emvOption = EmvSwipeTypes.EmvOption.START;
							break;
						case 2:
							emvOption = EmvSwipeTypes.EmvOption.START_WITH_FORCE_ONLINE;
							break;
						default:
							emvOption = null;
							break;
						}
					}
					params.put("emvOption", emvOption);
				}
				EmvTerminal.CheckCardMode checkCardMode = (EmvTerminal.CheckCardMode) params
						.get("checkCardMode");
				// checkCardMode is converted by ParameterMapper.mapCheckCardMode and written back
				// under the same key.
				if (checkCardMode != null)
					params.put("checkCardMode",
							ParameterMapper.mapCheckCardMode(checkCardMode));

				EmvTerminal.TransactionKind transactionKind = (EmvTerminal.TransactionKind) params
						.get("transactionType");
				if (transactionKind != null) {
					if (transactionKind != null) {
						// Lookup results 1 to 6 give GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER
						// and PAYMENT, and 7 gives REFUND. An unmatched result keeps
						// transactionType null, so the put below throws and the error is reported
						// as INPUT_INVALID.
						switch (ParameterMapper.access$3600()[transactionKind
								.ordinal()]) {
						case 1:
							transactionType = EmvSwipeTypes.TransactionType.GOODS;
							break;
						case 2:
							transactionType = EmvSwipeTypes.TransactionType.SERVICES;
							break;
						case 3:
							transactionType = EmvSwipeTypes.TransactionType.CASHBACK;
							break;
						case 7:
							transactionType = EmvSwipeTypes.TransactionType.REFUND;
							break;
						case 4:
							transactionType = EmvSwipeTypes.TransactionType.INQUIRY;
							break;
						case 5:
							transactionType = EmvSwipeTypes.TransactionType.TRANSFER;
							break;
						case 6:
							transactionType = EmvSwipeTypes.TransactionType.PAYMENT;
							break;
						default:
							break;
						}
					}

					params.put("transactionType", transactionType);
				}
				// Exceptions thrown by startTransaction itself also reach this catch and are
				// reported as INPUT_INVALID.
				EmvTerminal.emvTerminal.startTransaction(params);
			} catch (Exception e) {
				DeviceController.controller.reportError(
						EmvTerminal.ErrorType.INPUT_INVALID, "");
			}
		} else {
			// The payload always starts with the connection type tag
			String version = TlvEncoder
					.encode(CommLink.typeCodes
							.get(DeviceController.commLink.connectionType),
							"DF39");
			// Elements are appended in the fixed order below, not in table order, so the tag
			// sequence does not depend on how keys were added.
			String tlv = "" + version;
			try {
				// Every optional key follows one pattern: an absent key is skipped, and a null
				// result from TlvEncoder.encode abandons the whole start with INPUT_INVALID. For
				// example, with only orderID and checkCardTimeout set, tlv is the DF39 element
				// followed by the DF21 and DF60 elements.
				Object value = params.get("emvOption");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF20");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("orderID");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF21");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("randomNumber");
				if (value != null) {
					String string = TlvEncoder.encode(value, "CA");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("epbRandomNumber");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF8321");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("checkCardMode");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF0E");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("checkCardTimeout");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF60");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("pinEntryTimeout");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF61");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("selectApplicationTimeout");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF64");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("setAmountTimeout");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF65");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("onlineProcessTimeout");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF67");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("finalConfirmTimeout");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF68");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				Object amount = params.get("amount");
				Object cashbackAmount = params.get("cashbackAmount");
				// Amount and cashback are encoded together with currencyCode and transactionType.
				// freq is an out-parameter read after the call: a null result with freq[0] equal
				// to 1 is reported as CASHBACK_NOT_SUPPORTED, and any other null result as
				// INPUT_INVALID.
				if (amount != null || cashbackAmount != null) {
					Object currencyCode = params.get("currencyCode");
					Object transactionTypeValue = params.get("transactionType");
					int[] freq = new int[1];
					String amountTlv = TlvEncoder.encodeAmount(amount,
							cashbackAmount, currencyCode, transactionTypeValue,
							freq);
					if (amountTlv == null && freq[0] == 1) {
						DeviceController.controller
								.reportError(
										EmvTerminal.ErrorType.CASHBACK_NOT_SUPPORTED,
										"Cashback not supported");
						return;
					}
					if (amountTlv == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += amountTlv;
					// Explicit amounts take priority, so any stored pendingData is discarded and
					// cannot be appended to a later start.
					DeviceController.pendingData = "";
				} else if (DeviceController.pendingData != null
						&& !DeviceController.pendingData.equals("")) {
					// No amount given: use the previously stored amount data
					tlv += DeviceController.pendingData;
					// Stored amount data is used for one start only and then cleared.
					DeviceController.pendingData = "";
				}
				// The remaining tags follow the amount elements, still in fixed order.
				value = params.get("terminalTime");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF04");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("currencyCharacters");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF32");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("enableDisplayText");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF22");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("encOnlineMessageTags");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DFDF02");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("encBatchDataTags");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DFDF45");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("encReversalDataTags");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DFDF46");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("encPinKey");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF8254");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("encDataKey");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF8255");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("encMacKey");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF8256");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("data");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF8314");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("agnosInitTransactionParameter");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF825B");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
				value = params.get("disableQuickChip");
				if (value != null) {
					String string = TlvEncoder.encode(value, "DF8356");
					if (string == null) {
						DeviceController.controller.reportError(
								EmvTerminal.ErrorType.INPUT_INVALID, "");
						return;
					}
					tlv += string;
				}
			} catch (Exception e) {
				// Any exception thrown while the payload is built ends the run here, before any
				// preparation call or send.
				DeviceController.controller.reportError(
						EmvTerminal.ErrorType.INPUT_INVALID, "");
				return;
			}
			// These preparation calls run only after the whole payload has been accepted, so
			// rejected input leaves this state as it was.
			DeviceController.access$4100();
			CommLink.prepare();
			DeviceController.access$3900();
			// The command is stored in pendingCommand before it is sent. Both byte fields are
			// zero, and the concatenated TLV string is wrapped by TlvEncoder.encodeMessage.
			DeviceController.pendingCommand = new CommandMessage(
					CommandCode.START_TRANSACTION, (byte) 0, (byte) 0,
					TlvEncoder.encodeMessage(tlv));
			DeviceController.commLink.send(DeviceController.pendingCommand);
		}
	}
}

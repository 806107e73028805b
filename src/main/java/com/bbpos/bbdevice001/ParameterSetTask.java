package com.bbpos.bbdevice001;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Validates a table of tag entries and installs them into DeviceController's static arrays. When
 * EmvTerminal.emvTerminal exists, the table is forwarded unvalidated, even if null or empty.
 */
final class ParameterSetTask implements Runnable {
	private final Hashtable params;
	private DeviceController owner;

	ParameterSetTask(DeviceController paramDeviceController,
			Hashtable paramHashtable) {
		this.owner = paramDeviceController;
		this.params = paramHashtable;
	}

	@Override
	public final void run() {
		if (DeviceController.commLink == null) {
			DeviceController.controller.reportError(
					EmvTerminal.ErrorType.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!DeviceController.controller.isReady()) {
			DeviceController.controller.onNotReady();
			return;
		}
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
			EmvTerminal.emvTerminal.setParameters(params);
			return;
		}

		if ((params == null) || (params.size() == 0)) {
			DeviceController.controller.reportError(
					EmvTerminal.ErrorType.INPUT_INVALID, "");
			return;
		}
		List localList1 = new ArrayList();
		List localList2 = new ArrayList();
		List localList3 = new ArrayList();
		// Keys are sorted, so the arrays below follow ascending key order. Keys must be Integers
		// because they are cast below, and that cast is not caught.
		Object[] arrayOfObject = params.keySet().toArray();
		Arrays.sort(arrayOfObject);
		int i = 0;
		while (i < arrayOfObject.length) {
			// Each value is a String[] laid out as {two-character type, 14-character field, hex
			// value}. Only type "15" may add more hex values after these, e.g. {"15", f, "AA",
			// "BB"} gives optionalTags of length 1.
			String[] arrayOfString = (String[]) params.get(arrayOfObject[i]);
			if ((arrayOfString == null) || (arrayOfString.length < 3)) {
				DeviceController.controller.reportError(
						EmvTerminal.ErrorType.INPUT_INVALID, "");
				return;
			}
			// Only entries of type "15" may carry more than three fields
			if (!(arrayOfString[0].equalsIgnoreCase("15"))
					&& (arrayOfString.length != 3)) {
				DeviceController.controller.reportError(
						EmvTerminal.ErrorType.INPUT_INVALID, "");
				return;
			}
			for (int j = 0; j < arrayOfString.length; j++) {
				String str = arrayOfString[j];
				if ((str == null) || (str.length() == 0)) {
					DeviceController.controller.reportError(
							EmvTerminal.ErrorType.INPUT_INVALID, "");
					return;
				}
			}
			if (arrayOfString[0].length() != 2) {
				DeviceController.controller.reportError(
						EmvTerminal.ErrorType.INPUT_INVALID, "");
				return;
			}
			if (arrayOfString[1].length() != 14) {
				DeviceController.controller.reportError(
						EmvTerminal.ErrorType.INPUT_INVALID, "");
				return;
			}
			if (!(TlvEncoder.isHex(arrayOfString[2]))) {
				DeviceController.controller.reportError(
						EmvTerminal.ErrorType.INPUT_INVALID, "");
				return;
			}
			localList1.add(arrayOfString[0]);
			localList2.add(arrayOfString[1]);
			localList3.add(arrayOfString[2]);
			if (arrayOfString[0].equalsIgnoreCase("15")) {
				// optionalTags is replaced during validation, so a later invalid entry still
				// leaves it changed. If several "15" entries exist, the one with the highest key
				// wins.
				DeviceController.optionalTags = new String[arrayOfString.length - 3];
				for (int j = 0; j < DeviceController.optionalTags.length; j++) {
					if (!(TlvEncoder.isHex(arrayOfString[(j + 3)]))) {
						DeviceController.controller
								.reportError(
										EmvTerminal.ErrorType.INPUT_INVALID,
										"");
						return;
					}
					DeviceController.optionalTags[j] = arrayOfString[(j + 3)];
				}
			}
			i++;
		}
		DeviceController.access$4400();
		DeviceController.access$4500();
		// All four arrays have one slot per entry, and index i in each refers to the same key.
		DeviceController.tagIds = new int[localList3.size()];
		i = 0;
		while (i < arrayOfObject.length) {
			DeviceController.tagIds[i] = ((Integer) arrayOfObject[i])
					.intValue();
			i++;
		}
		DeviceController.tagCodes = new String[localList1.size()];
		i = 0;
		while (i < localList1.size()) {
			DeviceController.tagCodes[i] = ((String) localList1.get(i));
			i++;
		}
		DeviceController.tagNumbers = new String[localList2.size()];
		i = 0;
		while (i < localList2.size()) {
			DeviceController.tagNumbers[i] = ((String) localList2.get(i));
			i++;
		}
		DeviceController.tagValues = new String[localList3.size()];
		i = 0;
		while (i < localList3.size()) {
			DeviceController.tagValues[i] = ((String) localList3.get(i));
			i++;
		}
		// tagTable starts empty before applyTags runs.
		DeviceController.tagTable = new Hashtable();
		DeviceController.applyTags();
		DeviceController.access$5000();
	}
}

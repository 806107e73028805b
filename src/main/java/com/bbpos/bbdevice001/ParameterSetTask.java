/*
 * Validates a table of parameter entries, then takes one of two paths. If an EmvTerminal instance
 * exists, the table goes to it unchanged. Otherwise the entries are unpacked into
 * DeviceController's static tag arrays and applyTags is called. Before either path, run needs an
 * initialised comm link and a ready controller. An audio link that is down gets one connect
 * attempt. Any malformed entry reports INPUT_INVALID and ends the run at that point.
 */
package com.bbpos.bbdevice001;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

final class ParameterSetTask implements Runnable {
	private final Hashtable params;
	private DeviceController owner;

	ParameterSetTask(DeviceController owner,
			Hashtable params) {
		this.owner = owner;
		this.params = params;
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
		// Only a disconnected audio link with no EmvTerminal gets a connect attempt. If the link
		// is still down afterwards, run returns without reporting any error.
		if (DeviceController.commLink.connectionType == EmvTerminal.ConnectionType.AUDIO
				&& !DeviceController.commLink.connected
				&& EmvTerminal.emvTerminal == null) {
			DeviceController.commLink.connect();
			if (!DeviceController.commLink.connected
					&& EmvTerminal.emvTerminal == null) {
				return;
			}
		}

		// When an EmvTerminal instance exists, none of the checks below run, so even a null or
		// empty table goes straight to setParameters.
		if (EmvTerminal.emvTerminal != null) {
			EmvTerminal.emvTerminal.setParameters(params);
			return;
		}

		if ((params == null) || (params.size() == 0)) {
			DeviceController.controller.reportError(
					EmvTerminal.ErrorType.INPUT_INVALID, "");
			return;
		}
		List types = new ArrayList();
		List fields = new ArrayList();
		List values = new ArrayList();
		// Sorting fixes one order shared by tagIds, tagCodes, tagNumbers and tagValues, so index i
		// in each comes from the same entry. The Integer cast when filling tagIds means every key
		// must be an Integer.
		Object[] keys = params.keySet().toArray();
		Arrays.sort(keys);
		int i = 0;
		while (i < keys.length) {
			// Each value must be a String array with no null or empty element: [0] has two
			// characters, [1] has fourteen and [2] is hex. For example
			// {"01","12345678901234","0A1B"} passes.
			String[] entry = (String[]) params.get(keys[i]);
			if ((entry == null) || (entry.length < 3)) {
				DeviceController.controller.reportError(
						EmvTerminal.ErrorType.INPUT_INVALID, "");
				return;
			}
			// Only entries of type "15" may carry more than three fields
			if (!(entry[0].equalsIgnoreCase("15"))
					&& (entry.length != 3)) {
				DeviceController.controller.reportError(
						EmvTerminal.ErrorType.INPUT_INVALID, "");
				return;
			}
			for (int j = 0; j < entry.length; j++) {
				String part = entry[j];
				if ((part == null) || (part.length() == 0)) {
					DeviceController.controller.reportError(
							EmvTerminal.ErrorType.INPUT_INVALID, "");
					return;
				}
			}
			if (entry[0].length() != 2) {
				DeviceController.controller.reportError(
						EmvTerminal.ErrorType.INPUT_INVALID, "");
				return;
			}
			if (entry[1].length() != 14) {
				DeviceController.controller.reportError(
						EmvTerminal.ErrorType.INPUT_INVALID, "");
				return;
			}
			if (!(TlvEncoder.isHex(entry[2]))) {
				DeviceController.controller.reportError(
						EmvTerminal.ErrorType.INPUT_INVALID, "");
				return;
			}
			types.add(entry[0]);
			fields.add(entry[1]);
			values.add(entry[2]);
			// For a type "15" entry, every element from index 3 on must be hex and is copied into
			// a new optionalTags array. If several such entries exist, the one latest in key order
			// replaces the others.
			if (entry[0].equalsIgnoreCase("15")) {
				DeviceController.optionalTags = new String[entry.length - 3];
				for (int j = 0; j < DeviceController.optionalTags.length; j++) {
					if (!(TlvEncoder.isHex(entry[(j + 3)]))) {
						DeviceController.controller
								.reportError(
										EmvTerminal.ErrorType.INPUT_INVALID,
										"");
						return;
					}
					DeviceController.optionalTags[j] = entry[(j + 3)];
				}
			}
			i++;
		}
		DeviceController.access$4400();
		DeviceController.access$4500();
		// values.size() equals keys.length here, because every key that passed validation added
		// exactly one value.
		DeviceController.tagIds = new int[values.size()];
		i = 0;
		while (i < keys.length) {
			DeviceController.tagIds[i] = ((Integer) keys[i])
					.intValue();
			i++;
		}
		DeviceController.tagCodes = new String[types.size()];
		i = 0;
		while (i < types.size()) {
			DeviceController.tagCodes[i] = ((String) types.get(i));
			i++;
		}
		DeviceController.tagNumbers = new String[fields.size()];
		i = 0;
		while (i < fields.size()) {
			DeviceController.tagNumbers[i] = ((String) fields.get(i));
			i++;
		}
		DeviceController.tagValues = new String[values.size()];
		i = 0;
		while (i < values.size()) {
			DeviceController.tagValues[i] = ((String) values.get(i));
			i++;
		}
		// tagTable is replaced by an empty table immediately before applyTags is called.
		DeviceController.tagTable = new Hashtable();
		DeviceController.applyTags();
		DeviceController.access$5000();
	}
}

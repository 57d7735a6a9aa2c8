package com.amazon.audible.sdk.player.resources;

import java.util.ListResourceBundle;

/**
 * Italian resource bundle for the audible player service.
 *
 */
public class AudiblePlayerServiceResources_it extends ListResourceBundle {

	/**
	 * Arguments fill {0} then {1}: "Title" and 3 give "Title – Capitolo 3".
	 */
	static final Object[][] contents = {
		//arguments to a message is enclosed in {} like - {0}, {1} ...
		{"avrcp.title.format", "{0} \u2013 Capitolo {1}"},
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}

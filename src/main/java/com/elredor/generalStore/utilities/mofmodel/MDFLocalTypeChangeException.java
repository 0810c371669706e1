/*
 * Checked exception built from either a message or a wrapped cause, so callers must catch or
 * declare it.
 */
package com.elredor.generalStore.utilities.mofmodel;

import com.vector.annotations.obfuscation.Keep;

@Keep
public class MDFLocalTypeChangeException extends Exception {

	private static final long serialVersionUID = -2448062965630449431L;

	public MDFLocalTypeChangeException(final String string) {
		super(string);
	}

	public MDFLocalTypeChangeException(final Throwable e) {
		super(e);
	}

}

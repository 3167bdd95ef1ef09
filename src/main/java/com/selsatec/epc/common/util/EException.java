/*
 * Checked exception that carries an optional short message next to the normal detail message.
 */
package com.selsatec.epc.common.util;

import util.StringUtils;

public class EException extends Exception
{
    private String shortMessage;

    public EException(String errorMessage) {
    	// A null short message makes toString fall back to Exception's own text.
    	this(null, errorMessage);
    }

    public EException(String shortMessage, String errorMessage) {
        super(errorMessage);
        this.shortMessage = shortMessage;
    }

    public EException(String shortMessage, String errorMessage, Throwable cause)
    {
        super(errorMessage, cause);
        this.shortMessage = shortMessage;
    }

	public String getShortMessage() {
		return shortMessage;
	}

	public void setShortMessage(String shortMessage) {
		this.shortMessage = shortMessage;
	}

	public String toString() {
		// An empty or null short message gives the standard class-name-and-message form; otherwise
		// only the short message is shown.
		return StringUtils.isEmpty(shortMessage)
			? super.toString(): shortMessage;
	}
}

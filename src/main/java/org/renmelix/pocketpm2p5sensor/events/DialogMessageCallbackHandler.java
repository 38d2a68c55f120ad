package org.renmelix.pocketpm2p5sensor.events;

// Message Dialog Callback Listener. Result is Dialog Data.
public interface DialogMessageCallbackHandler {
	/**
	 * The callId is the value the application set on the DialogMessageContainer, so one handler
	 * can tell several dialogs apart.
	 */
	public void DialogMessageResultNotify(int callId,int event,DialogResultContainer data);
}

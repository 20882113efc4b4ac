package jp.alvetor.gifframeviewer.ui.view;

/**
 * Posted by MessageBar.show: brings the message's scroll view back to its start for the new text.
 */
class HideMessageRunnable implements Runnable {
	private final MessageBar messageBar;

	HideMessageRunnable(MessageBar messageBar) {
		this.messageBar = messageBar;
	}

	@Override
	public void run() {
		messageBar.scrollView.scrollTo(0, 0);
	}
}

package jp.alvetor.gifframeviewer.ui.view;

import android.view.View;

/**
 * The close button of MessageBar: hides the bar with its animation.
 */
class CloseMessageClickListener implements View.OnClickListener {
	private final MessageBar messageBar;

	CloseMessageClickListener(MessageBar messageBar) {
		this.messageBar = messageBar;
	}

	@Override
	public void onClick(View v) {
		messageBar.hide(true);
	}
}

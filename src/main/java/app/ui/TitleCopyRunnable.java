/*
 * Copies the label of the currently selected item button into the title text so the title matches
 * the selection.
 */
package app.ui;

import android.widget.Button;
import android.widget.TextView;

import com.cyrobex.ifora.R;

/**
 * 标题副本复制，用来更新标题
 */
public class TitleCopyRunnable implements Runnable {
	public final GettingStartedFragment host;

	public TitleCopyRunnable(GettingStartedFragment host) {
		this.host = host;
	}

	@Override
	public void run() {
		// Only item1 and item6 are handled; any other selected id leaves the title unchanged.
		switch (host.selectedItemId) {
		case R.id.tv_item1:
			host.selectedItemText.setText(host.item1Button.getText());
			break;

		case R.id.tv_item6:
			host.selectedItemText.setText(host.item6Button.getText());
			break;
		}
	}
}
